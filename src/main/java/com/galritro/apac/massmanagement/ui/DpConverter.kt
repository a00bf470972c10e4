/*
 * Converts dp to pixels by the system display density, truncating the fraction: 10 dp at density
 * 2.625 gives 26.
 */
package com.galritro.apac.massmanagement.ui

import android.content.res.Resources

internal object DpConverter : (Int) -> Int {
    override fun invoke(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()
}
