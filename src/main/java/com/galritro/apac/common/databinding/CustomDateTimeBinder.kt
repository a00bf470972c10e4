/*
 * Data binding adapters connect a CustomInputDateTime to layout attributes. The selection
 * attribute is bound two-way: values are written through setDate, read back through getDate, and
 * change events are forwarded by a runnable. The readonly and android:layout_margin attributes are
 * one-way setters.
 */
package com.galritro.apac.common.databinding

import android.view.ViewGroup
import androidx.databinding.BindingAdapter
import androidx.databinding.InverseBindingListener
import androidx.databinding.InverseBindingMethod
import androidx.databinding.InverseBindingMethods
import com.galritro.apac.common.ui.CustomInputDateTime
import java.util.Date

@InverseBindingMethods(InverseBindingMethod(type = CustomInputDateTime::class, attribute = "selection", method = "getDate"))
class CustomDateTimeBinder {
    companion object {
        @BindingAdapter("selectionAttrChanged")
        @JvmStatic
        fun setListener(dateTimeView: CustomInputDateTime, listener: InverseBindingListener?) {
            // Data binding passes its generated listener here, and the runnable relays view
            // changes so the framework reads getDate back into the model; a null listener
            // registers nothing.
            if (listener != null) dateTimeView.setBinderUpdateRunnable(Runnable { listener.onChange() })
        }

        @BindingAdapter("selection")
        @JvmStatic
        fun setDate(dateTimeView: CustomInputDateTime, value: Date?) {
            // Skip unchanged values so the two-way binding does not loop
            if (value != null && value != dateTimeView.getDate()) {
                // Null values are ignored, so the model side cannot clear a date already shown in
                // the view.
                dateTimeView.setDate(value)
            }
        }

        @BindingAdapter("readonly")
        @JvmStatic
        fun setReadOnly(dateTimeView: CustomInputDateTime, value: Boolean?) {
            // A null readonly value leaves the view's current read-only state as it is.
            value?.let { dateTimeView.setReadOnly(it) }
        }

        @BindingAdapter("android:layout_margin")
        @JvmStatic
        fun setLayoutMargin(dateTimeView: CustomInputDateTime, margin: Float) {
            (dateTimeView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                // The Float is truncated toward zero, so 12.7 becomes 12 pixels on all four sides;
                // layoutParams must already be a MarginLayoutParams or the cast throws.
                val m = margin.toInt()
                setMargins(m, m, m, m)
                // Reassigning the params through setLayoutParams makes the view request a new
                // layout with the changed margins.
                dateTimeView.layoutParams = this
            }
        }
    }
}
