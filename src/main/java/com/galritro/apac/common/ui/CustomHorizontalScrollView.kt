/*
 * HorizontalScrollView with no added behaviour; @JvmOverloads supplies the constructor that layout
 * inflation uses.
 */
package com.galritro.apac.common.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

class CustomHorizontalScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs)
