/*
 * Places a title TextView and a Spinner side by side. It keeps the items list parallel to the
 * Spinner's adapter, so a Spinner position indexes straight into items. Items are set by
 * setStringValues or setDropDownItems. The getters map the selected position back to an item's
 * name, id or idStr. The setters search items for a name or id and move the Spinner there.
 * onItemSelectedEvent runs on each selection the Spinner reports.
 */
package com.galritro.apac.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galritro.apac.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled Spinner over DropDownItems. It is Java so that Kotlin can use both `selectedValue` and
 * getSelectedValue(). The title comes from custom_edit_text_attributes.
 */
public class CustomInputDropDown extends LinearLayout {
    private final Spinner spinner;
    /**
     * Holds the list last passed to setDropDownItems, in adapter order. It starts empty, so the
     * getters return null or -1 until items are set.
     */
    private List<DropDownItem> items = new ArrayList<>();
    private Runnable onItemSelectedEvent;

    public CustomInputDropDown(Context context) {
        this(context, null);
    }

    public CustomInputDropDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = new TextView(context);
        // attrs is null when the view is built in code, which leaves the title empty.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.custom_edit_text_attributes);
            titleView.setText(a.getString(R.styleable.custom_edit_text_attributes_title));
            a.recycle();
        }
        spinner = new Spinner(context);
        addView(titleView);
        // A width of 0 with weight 1 gives the Spinner all the space left after the title.
        addView(spinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        // The Spinner reports every selection change, including the one made when items are set
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (onItemSelectedEvent != null) onItemSelectedEvent.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setStringValues(List<String> values) {
        List<DropDownItem> list = new ArrayList<>();
        // Plain strings get id -1 and no idStr, so getSelectedItemId returns -1 and
        // getSelectedItemCompositeId returns null for them.
        for (String value : values) list.add(new DropDownItem(value, -1, null));
        setDropDownItems(list);
    }

    public void setDropDownItems(List<DropDownItem> dropDownItems) {
        // The caller's list is stored as it is, while the adapter gets a separate list of names
        // built from it.
        items = dropDownItems;
        List<String> names = new ArrayList<>();
        for (DropDownItem item : items) names.add(item.getName());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private DropDownItem getSelectedItem() {
        int position = spinner.getSelectedItemPosition();
        // The range check covers position -1, meaning nothing is selected, and any position past
        // the end of items.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public String getSelectedValue() {
        DropDownItem item = getSelectedItem();
        return item == null ? null : item.getName();
    }

    /**
     * Selects the first item with this name; an unknown name leaves the selection unchanged.
     */
    public void setSelectedValue(String value) {
        for (int i = 0; i < items.size(); i++) {
            // A null value matches nothing, since equals(null) is false.
            if (items.get(i).getName().equals(value)) {
                // setSelection can trigger onItemSelected, so onItemSelectedEvent may run just as
                // it does for a user pick.
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * -1 when nothing is selected.
     */
    public int getSelectedItemId() {
        DropDownItem item = getSelectedItem();
        return item == null ? -1 : item.getId();
    }

    public String getSelectedItemCompositeId() {
        DropDownItem item = getSelectedItem();
        return item == null ? null : item.getIdStr();
    }

    public void setSelectedId(int id) {
        for (int i = 0; i < items.size(); i++) {
            // With duplicate ids the first match wins. Searching for -1 matches every item from
            // setStringValues, so it selects the first one.
            if (items.get(i).getId() == id) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Passing null stops the callbacks, because onItemSelected checks for null.
     */
    public void setOnItemSelectedEvent(Runnable event) {
        onItemSelectedEvent = event;
    }
}
