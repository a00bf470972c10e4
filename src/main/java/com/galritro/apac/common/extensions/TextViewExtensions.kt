/*
 * Applies a text style resource on any API level. The one-argument setTextAppearance exists only
 * from API 23, so older versions use the context overload.
 */
package com.galritro.apac.common.extensions

import android.content.Context
import android.os.Build
import android.widget.TextView
import androidx.annotation.StyleRes

fun contextCompatSetTextAppearance(textView: TextView, context: Context, @StyleRes style: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        textView.setTextAppearance(style)
    } else {
        @Suppress("DEPRECATION")
        textView.setTextAppearance(context, style)
    }
}
