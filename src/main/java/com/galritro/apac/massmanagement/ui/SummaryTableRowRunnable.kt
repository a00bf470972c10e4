/*
 * Runnable that, when run, sets the given TableRow layout parameters on the given text view.
 */
package com.galritro.apac.massmanagement.ui

import android.view.View
import android.widget.TableRow
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class SummaryTableRowRunnable(private val textView: TextView,
                                       private val entry: MutableMap.MutableEntry<Any?, Any?>,
                                       private val activity: ActivityMain,
                                       private val row: Ref.ObjectRef<TableRow>,
                                       private val layoutParams: TableRow.LayoutParams,
                                       private val summaryTableView: View) : Runnable {
    override fun run() {

        // Assigning layoutParams makes the view request a new layout pass.
        textView.layoutParams = layoutParams

    }
}
