/*
 * Builds a CustomInputDateTime from attribute pairs inside a plain Robolectric activity, then
 * drives it as a user would, checking the label text, which picker dialogs open and what the
 * data-binding adapter reads back. The helpers share one pattern: every step that may post work to
 * the main looper (a tap or an OK click) ends by idling that looper, so the next dialog or label
 * update already exists when the test looks for it. Confirming the date dialog is what brings up
 * the time dialog, so the tests always answer the pickers in that order.
 */
package com.galritro.apac.common.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.InverseBindingListener
import com.galritro.apac.common.R
import com.galritro.apac.common.databinding.CustomDateTimeBinder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class CustomInputDateTimeTest {
    /** The control as a layout declares it, shown in a plain activity. */
    private fun control(vararg attrs: Pair<Int, String>): CustomInputDateTime {
        // Each call builds a fresh activity, so two controls in one test never share a window. The
        // theme is set before the control is constructed, so the control is created under the
        // app's style.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        // Each pair maps an attribute resource id to its raw string value, the way a layout file
        // would supply it.
        val set = Robolectric.buildAttributeSet().apply { attrs.forEach { (a, v) -> addAttribute(a, v) } }.build()
        return CustomInputDateTime(activity, set).also { activity.setContentView(it) }
    }

    private val CustomInputDateTime.label get() = findViewById<TextView>(R.id.labelText)

    /** A finger tap on the label: down, then up. */
    private fun CustomInputDateTime.tapLabel() {
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // Both events use the same point and time, so the pair reads as a tap and not as a
            // drag.
            label.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 5f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * With a reified type this cast is checked, so it throws ClassCastException when the latest
     * dialog is the other picker. That makes each call an assertion about which dialog opened.
     */
    private inline fun <reified D : Dialog> shown(): D = ShadowDialog.getLatestDialog() as D

    /**
     * Both picker dialogs are AlertDialog subclasses. Clicking the positive button delivers the
     * picked values, and idling the looper lets the control open the time picker after the date
     * picker.
     */
    private fun Dialog.ok() {
        (this as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tapPicksDateThenTimeAndTheBindingReadsIt() {
        val view = control(R.attr.title to "Start", R.attr.date_format to "dd/MM/yyyy HH:mm")
        assertEquals("Start", view.findViewById<TextView>(R.id.titleTxt).text.toString())
        // The label uses date_format, day/month/year then hours:minutes, to show the value.
        CustomDateTimeBinder.setDate(view, GregorianCalendar(2023, Calendar.JANUARY, 5, 7, 20).time)
        assertEquals("05/01/2023 07:20", view.label.text.toString())
        var changes = 0
        // The listener counts inverse-binding notices. The test expects exactly two, one for each
        // confirmed dialog.
        CustomDateTimeBinder.setListener(view, InverseBindingListener { changes++ })

        view.tapLabel()
        // Picking a new day keeps the earlier time of day, as the label check that follows shows.
        shown<DatePickerDialog>().apply { updateDate(2024, Calendar.MARCH, 9) }.ok()
        assertEquals("09/03/2024 07:20", view.label.text.toString())
        shown<TimePickerDialog>().apply { updateTime(14, 35) }.ok()
        assertEquals("09/03/2024 14:35", view.label.text.toString())
        assertEquals(2, changes)
        // The combined pick comes back from getDate with its seconds set to zero.
        assertEquals("2024-03-09 14:35:00", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(view.getDate()))
    }

    @Test
    fun readOnlyShowsTheLockAndOpensNothingAndSelectionModesPickOneDialog() {
        val view = control(R.attr.readonly to "true")
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.iconReadonly).visibility)
        view.tapLabel()
        // No dialog has been shown yet in this test, so null proves the read-only tap opened
        // nothing.
        assertNull(ShadowDialog.getLatestDialog())
        CustomDateTimeBinder.setReadOnly(view, false)
        assertEquals(View.GONE, view.findViewById<View>(R.id.iconReadonly).visibility)
        // The check button opens the same date-then-time sequence as a tap on the label.
        view.findViewById<View>(R.id.checkBtn).performClick()
        shown<DatePickerDialog>().apply { updateDate(2024, Calendar.MARCH, 9) }.ok()
        shown<TimePickerDialog>().ok()
        CustomDateTimeBinder.setReadOnly(view, true)
        // In read-only mode the calendar icon becomes INVISIBLE and keeps its space, while the
        // lock icon went GONE when editing was allowed.
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.iconCalendar).visibility)
        val last = ShadowDialog.getLatestDialog()
        view.tapLabel()
        // The latest dialog is the same object as before, so the read-only tap opened no new one.
        assertSame(last, ShadowDialog.getLatestDialog())

        // Date-only picks just the date and shows it without the time; time-only opens just the time.
        val dateOnly = control(R.attr.only_date_selection to "true")
        dateOnly.tapLabel()
        shown<DatePickerDialog>().apply { updateDate(2024, Calendar.MARCH, 9) }.ok()
        // In date-only mode no time dialog follows the date dialog, so the latest dialog is still
        // the date picker.
        assertEquals("Mar 09, 2024", dateOnly.label.text.toString())
        assertTrue(ShadowDialog.getLatestDialog() is DatePickerDialog)
        val timeOnly = control(R.attr.only_time_selection to "true")
        timeOnly.tapLabel()
        shown<TimePickerDialog>().apply { updateTime(9, 5) }.ok()
        // Only the start of the text is checked: an hour without a leading zero, followed by
        // minutes and seconds.
        assertTrue(timeOnly.label.text.startsWith("9:05:00"))
    }

    @Test
    fun uniqueIdStillLetsReadOnlyHideTheCalendarAndTitleWidthSetsOnlyTheWidth() {
        // The test finds the calendar icon by the number given in unique_input_id, and read-only
        // still hides it.
        val view = control(R.attr.unique_input_id to "4711", R.attr.title_width to "120px")
        view.setReadOnly(true)
        assertEquals(View.INVISIBLE, view.findViewById<View>(4711).visibility)
        val title = view.findViewById<TextView>(R.id.titleTxt).layoutParams
        // A px value is applied unchanged as the title's width, and its height stays WRAP_CONTENT.
        assertEquals(120, title.width)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, title.height)
    }
}
