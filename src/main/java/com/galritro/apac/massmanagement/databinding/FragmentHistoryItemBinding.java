/*
 * Abstract binding for the history-item layout that holds its four views and the MassHistory item
 * they show. Every inflate and bind factory resolves to a ViewDataBinding helper with
 * R.layout.fragment_history_item. The concrete subclass supplies setTNRecyclerItem and the actual
 * view updates.
 */
package com.galritro.apac.massmanagement.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galritro.apac.massmanagement.R;
import com.galritro.apac.massmanagement.db.entity.MassHistory;

public abstract class FragmentHistoryItemBinding extends ViewDataBinding {
  @NonNull
  public final TextView massHistoryDate;

  @NonNull
  public final ImageView massHistoryIcon;

  @NonNull
  public final TextView massHistoryTitle;

  @NonNull
  public final View titleContainer;

  /**
   * The current item, written by the subclass setter and read by getTNRecyclerItem; it is null
   * until set.
   */
  @Bindable
  protected MassHistory mTNRecyclerItem;

  /**
   * The views arrive already found by the caller; _localFieldCount is passed straight to
   * ViewDataBinding.
   */
  protected FragmentHistoryItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView massHistoryDate, ImageView massHistoryIcon, TextView massHistoryTitle,
      View titleContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.massHistoryDate = massHistoryDate;
    this.massHistoryIcon = massHistoryIcon;
    this.massHistoryTitle = massHistoryTitle;
    this.titleContainer = titleContainer;
  }

  /**
   * Implementations store the item, which may be null, and schedule a rebind.
   */
  public abstract void setTNRecyclerItem(@Nullable MassHistory TNRecyclerItem);

  @Nullable
  public MassHistory getTNRecyclerItem() {
    return mTNRecyclerItem;
  }

  @NonNull
  public static FragmentHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the application-wide default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only supplies layout parameters and the inflated view is not
    // added to it.
    return ViewDataBinding.<FragmentHistoryItemBinding>inflateInternal(inflater, R.layout.fragment_history_item, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentHistoryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentHistoryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the root view gets no layout parameters from a container.
    return ViewDataBinding.<FragmentHistoryItemBinding>inflateInternal(inflater, R.layout.fragment_history_item, null, false, component);
  }

  @NonNull
  public static FragmentHistoryItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentHistoryItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only if the view was inflated from fragment_history_item; the mapper rejects
    // other tags.
    return (FragmentHistoryItemBinding)bind(component, view, R.layout.fragment_history_item);
  }
}
