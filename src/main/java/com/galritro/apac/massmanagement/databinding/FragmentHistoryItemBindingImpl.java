/*
 * Concrete binding for one history row: it copies the MassHistory item's formatted date and
 * overweight colour into the views and opens a dialog when the row is clicked. Setters and
 * invalidateAll only set bits in mDirtyFlags and request a rebind. executeBindings later takes and
 * clears those bits under the same lock and updates only the parts they mark. Bit 0x1 means the
 * item changed, and 0x2 means everything, including the click listener, must be rebound.
 */
package com.galritro.apac.massmanagement.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.galritro.apac.massmanagement.BR;
import com.galritro.apac.massmanagement.R;
import com.galritro.apac.massmanagement.db.entity.MassHistory;
import com.galritro.apac.massmanagement.generated.callback.OnClickListener;
import com.galritro.apac.massmanagement.ui.ActivityMain;

public class FragmentHistoryItemBindingImpl extends FragmentHistoryItemBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    // Maps view ids to their index in the bindings array.
    @NonNull
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Only views with ids but no binding expressions are listed here; indices 3 and 4 fill
        // slots of the bindings array.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.titleContainer, 3);
        sViewsWithIds.put(R.id.mass_history_icon, 4);
    }
    // views
    @NonNull
    private final ConstraintLayout mboundView0;
    // listeners
    @Nullable
    private final View.OnClickListener mCallback1;

    private long mDirtyFlags = -1L;
    public FragmentHistoryItemBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // There are five slots: 0 is the root, 1 and 2 are the title and date text views, and 3
        // and 4 come from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragmentHistoryItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextView) bindings[2]
            , (ImageView) bindings[4]
            , (TextView) bindings[1]
            , (View) bindings[3]
            );
        this.massHistoryDate.setTag(null);
        this.massHistoryTitle.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new OnClickListener(this, 1);
        // Replaces the -1 initial flags with 0x2, so the first executeBindings binds the text, the
        // colour and the click listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any other id returns false without touching state.
        if (BR.TNRecyclerItem == variableId) {
            setTNRecyclerItem((MassHistory) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTNRecyclerItem(@Nullable MassHistory TNRecyclerItem) {
        this.mTNRecyclerItem = TNRecyclerItem;
        synchronized(this) {
            // Only 0x1 is set, so a new item rebinds the text and colour but leaves the already
            // attached listener alone.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.TNRecyclerItem);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and cleared together under the lock, so a change that arrives
            // during binding starts a new pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String tNRecyclerItemI18nText = null;
        MassHistory tNRecyclerItem = mTNRecyclerItem;
        int tNRecyclerItemIsOverWeightMassHistoryTitleAndroi = 0;
        boolean tNRecyclerItemIsOverWeight = false;

        if ((dirtyFlags & 0x3L) != 0) {



                // A null item leaves the date text null and the title colour gray, since
                // isOverweight stays false.
                if (tNRecyclerItem != null) {
                    // read tNRecyclerItem.isOverweight()
                    tNRecyclerItemIsOverWeight = tNRecyclerItem.isOverweight();
                    // read tNRecyclerItem.getFormattedDate()
                    tNRecyclerItemI18nText = tNRecyclerItem.getFormattedDate();
                }
            if((dirtyFlags & 0x3L) != 0) {
                if(tNRecyclerItemIsOverWeight) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }


                // read tNRecyclerItem.isOverweight() ? @color/red : @color/gray
                tNRecyclerItemIsOverWeightMassHistoryTitleAndroi = ((tNRecyclerItemIsOverWeight) ? (getColorFromResource(massHistoryTitle, R.color.red)) : (getColorFromResource(massHistoryTitle, R.color.gray)));
        }
        // Example: flags 0x1 pass this mask and fail the 0x2 check below, so only the date text
        // and title colour are rewritten.
        if ((dirtyFlags & 0x3L) != 0) {

            TextViewBindingAdapter.setText(this.massHistoryDate, tNRecyclerItemI18nText);
            this.massHistoryTitle.setTextColor(tNRecyclerItemIsOverWeightMassHistoryTitleAndroi);
        }
        if ((dirtyFlags & 0x2L) != 0) {

            this.mboundView0.setOnClickListener(mCallback1);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // localize variables for thread safety
        // tNRecyclerItem
        MassHistory tNRecyclerItem = mTNRecyclerItem;

        // The row's context is cast to ActivityMain, so the dialog is shown by the hosting
        // activity.
        ActivityMain activity = (ActivityMain) getRoot().getContext();
        // activity != null
        boolean activityJavaLangObjectNull = false;



        activityJavaLangObjectNull = (activity) != (null);
        if (activityJavaLangObjectNull) {




            // The item is read when the click happens, so the dialog gets the row's current item,
            // which may be null.
            activity.showHistoryDialog(tNRecyclerItem);
        }
    }

}
