/*
 * Builds a date and time field that is filled only through picker dialogs: a composite
 * ConstraintLayout that inflates its child views and styles them from XML attributes. A touch
 * released on the label, or a click on the check button, opens the time dialog in time-only mode.
 * In every other mode it opens the date dialog, which moves on to the time dialog when it closes
 * unless date-only mode is on. Each pick is merged into the single selectedDate and printed into
 * the label by setDateString. The binder runnable then runs, followed by the date or time
 * runnable. The outline background switches between red, blue and dark as validation errors are
 * flagged and focus moves.
 */
package com.galritro.apac.common.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galritro.apac.common.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/**
 * Holds one Date as its value. The fields below keep XML attribute values until setupView applies
 * them, and notSpecified (-1) marks a size or color that was not given, so the layout's own value
 * stays in place.
 */
class CustomInputDateTime : ConstraintLayout {
    private var hintText = ""
    private var titleString = ""
    private val notSpecified = -1
    private var iconRes: Drawable? = null
    private var titleTextSize = notSpecified
    private var titleTextColor = notSpecified
    private var inputTextSize = notSpecified
    private var titleTextWidth = notSpecified
    private var titleTextGravity = notSpecified
    private var iconSize = notSpecified
    private var lockIconSize = notSpecified
    private var readOnly = false
    private var showValidationError = false
    private var onlySelectDate = false
    private var onlySelectTime = false
    private var rightContainerSize = notSpecified
    private var iconPadding = notSpecified
    private var uniqueViewId = notSpecified
    /**
     * The callbacks default to no-ops, so the dialogs and the lock icon can run them without
     * checks before any setter is called.
     */
    private var readonlyIconClickRunnable: Runnable = Runnable { }
    private var dateSelectionRunnable: Runnable = Runnable { }
    private var timeSelectionRunnable: Runnable = Runnable { }
    private var binderUpdateRunnable: Runnable = Runnable { }
    /**
     * These patterns are used by setDateString. Only the combined pattern can be replaced from
     * XML, so date-only and time-only fields always print with the two fixed patterns.
     */
    private var dateTimeFormatStr = "MMM dd, yyyy h:mm:ss aa"
    private var dateFormatStr = "MMM dd, yyyy"
    private var timeFormatStr = "h:mm:ss aa"
    private var dateSelected = false
    var data = arrayListOf<String>()
    private var selectedDate: Date? = null
    /**
     * This is the zone ID used to seed the dialogs and to print the value. While it is null, the
     * default zone applies to both.
     */
    private var displayTimeZone: String? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * Every constructor ends in setupView, so the child views exist before any public setter can
     * run.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        setupView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr) {
        setupView(context, attrs)
    }

    private fun setupView(context: Context, attrs: AttributeSet?) {
        if (null != attrs) {
            // Each attribute falls back to notSpecified or false when it is absent, so the code
            // below tests each one against that default. The TypedArray is recycled as soon as it
            // has been read.
            val a = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.custom_edit_text_attributes,
                    0,
                    0)

            a.getString(R.styleable.custom_edit_text_attributes_hint)?.let { hintText = it }
            a.getString(R.styleable.custom_edit_text_attributes_title)?.let { titleString = it }
            a.getString(R.styleable.custom_edit_text_attributes_date_format)?.let { dateTimeFormatStr = it }
            a.getDrawable(R.styleable.custom_edit_text_attributes_icon)?.let { iconRes = it }
            titleTextColor = a.getInt(R.styleable.custom_edit_text_attributes_title_color, notSpecified)
            titleTextSize = a.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_title_size, notSpecified)
            titleTextWidth = a.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_title_width, notSpecified)
            titleTextGravity = a.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_title_gravity, notSpecified)
            inputTextSize = a.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_text_size, notSpecified)
            iconSize = a.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_icon_size, notSpecified)
            lockIconSize = a.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_lock_icon_size, notSpecified)
            rightContainerSize = a.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_right_container_size, notSpecified)
            iconPadding = a.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_icon_padding, notSpecified)
            uniqueViewId = a.getInt(R.styleable.custom_edit_text_attributes_unique_input_id, notSpecified)
            readOnly = a.getBoolean(R.styleable.custom_edit_text_attributes_readonly, false)
            onlySelectDate = a.getBoolean(R.styleable.custom_edit_text_attributes_only_date_selection, false)
            onlySelectTime = a.getBoolean(R.styleable.custom_edit_text_attributes_only_time_selection, false)
            a.recycle()
        }

        // Load the layout resource for the new configuration
        LayoutInflater.from(context).inflate(R.layout.custom_date_time, this, true)

        // Set the input fields label
        findViewById<TextView>(R.id.labelText).hint = hintText

        // Set the input fields title
        findViewById<TextView>(R.id.titleTxt).text = titleString

        if (titleTextColor != notSpecified) {
            findViewById<TextView>(R.id.titleTxt).setTextColor(titleTextColor)
        }

        // Set the input fields icon
        if (null != iconRes) {
            findViewById<ImageView>(R.id.icon).setImageDrawable(iconRes)
        } else {
            // Without an icon, the icon view is removed and the title gets a left padding of
            // multiline_text_padding, so its text does not sit against the outline.
            findViewById<ImageView>(R.id.icon).visibility = View.GONE
            val extraSpacing = context.resources.getDimension(R.dimen.multiline_text_padding).toInt()
            findViewById<TextView>(R.id.titleTxt).setPadding(extraSpacing,
                    findViewById<TextView>(R.id.titleTxt).paddingTop,
                    findViewById<TextView>(R.id.titleTxt).paddingRight,
                    findViewById<TextView>(R.id.titleTxt).paddingBottom)
        }

        //set custom width and sizes

        if (titleTextSize != notSpecified) {
            findViewById<TextView>(R.id.titleTxt)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize.toFloat())
        }

        if (inputTextSize != notSpecified) {
            findViewById<TextView>(R.id.labelText)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, inputTextSize.toFloat())
        }

        if (titleTextWidth != notSpecified) {
            // The changed params are assigned back to the view, because assigning layoutParams is
            // what requests a new layout pass.
            val paramsTitle = findViewById<TextView>(R.id.titleTxt).layoutParams as ConstraintLayout.LayoutParams
            paramsTitle.width = titleTextWidth
            findViewById<TextView>(R.id.titleTxt).layoutParams = paramsTitle
        }

        if (titleTextGravity != notSpecified) {
            findViewById<TextView>(R.id.titleTxt).gravity = titleTextGravity
        }

        if (iconSize != notSpecified) {
            val paramsIcon = findViewById<ImageView>(R.id.icon).layoutParams as ConstraintLayout.LayoutParams
            paramsIcon.width = iconSize
            paramsIcon.height = iconSize
            findViewById<ImageView>(R.id.icon).layoutParams = paramsIcon
        } else {
            // When no size is given, the width from the layout is stored instead, so iconSize
            // afterwards holds the effective width.
            iconSize = findViewById<ImageView>(R.id.icon).layoutParams.width
        }

        if (iconPadding != notSpecified) {
            findViewById<ImageView>(R.id.icon)
                    .setPadding(iconPadding, iconPadding, iconPadding, iconPadding)

        }

        if (lockIconSize != notSpecified) {
            val params = findViewById<ImageView>(R.id.iconReadonly).layoutParams as ConstraintLayout.LayoutParams
            params.width = lockIconSize
            findViewById<ImageView>(R.id.iconReadonly).layoutParams = params
        } else {
            lockIconSize = findViewById<ImageView>(R.id.iconReadonly).layoutParams.width
        }

        // If both date-only and time-only are set, the time icon wins here, just as
        // performSelection and setDateString give time-only priority.
        if (onlySelectDate) {
            findViewById<ImageView>(R.id.iconCalendar).setImageResource(R.drawable.icon_date)
        }

        if (onlySelectTime) {
            findViewById<ImageView>(R.id.iconCalendar).setImageResource(R.drawable.icon_time)
        }

        // The title container gets the outline dimension as its left, top and bottom margins and
        // keeps its right margin from the layout. The params are changed in place before the first
        // layout.
        val padding = context.resources.getDimensionPixelSize(R.dimen.custom_view_outline)
        val paramsContainer = findViewById<View>(R.id.title_container).layoutParams as ConstraintLayout.LayoutParams
        paramsContainer.setMargins(padding, padding, paramsContainer.rightMargin, padding)

        // The lock icon is only visible in read-only mode, so its click runnable can only fire
        // then.
        findViewById<ImageView>(R.id.iconReadonly).setOnClickListener {
            readonlyIconClickRunnable.run()
        }

        // Applies the XML read-only flag while the calendar icon still carries its layout id.
        setReadOnly(readOnly)


        // Set the input fields unique id
        if (uniqueViewId != notSpecified) {
            // After this the calendar icon is no longer found by R.id.iconCalendar, so every
            // lookup by that id in this method has to stay above this line; setReadOnly falls back
            // to the unique id.
            findViewById<ImageView>(R.id.iconCalendar).id = uniqueViewId
        }

        // The label is made focusable in touch mode so that requestFocus in the dialog methods
        // succeeds and the focus listener can swap the outline.
        findViewById<TextView>(R.id.labelText).isFocusable = true
        findViewById<TextView>(R.id.labelText).isFocusableInTouchMode = true
        // Returning true consumes every touch event, so the label's own touch handling, such as
        // the cursor or keyboard, never runs. Only the release of a touch opens a dialog.
        findViewById<TextView>(R.id.labelText).setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                performSelection()
            }

            true
        }

        findViewById<Button>(R.id.checkBtn).setOnClickListener { performSelection() }
        // Calls the private no-argument overload, not View.setBackgroundResource, to pick the
        // first outline and install the focus listener.
        setBackgroundResource()
    }

    /**
     * Takes a zone ID string. It affects the next dialog and the next printing, but text already
     * shown is not reprinted.
     */
    fun setDisplayTimeZone(timeZone: String) {
        displayTimeZone = timeZone
    }

    /**
     * Time-only mode goes straight to the time dialog. Every other mode starts with the date
     * dialog.
     */
    private fun performSelection() {
        if (onlySelectTime) {
            showTimeSelectionDialog()
        } else {
            showDateSelectionDialog()
        }
    }

    private fun hideKeyboardFrom(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Read-only disables the label, shows the lock icon, and hides the check button and calendar
     * icon with INVISIBLE, so the row keeps its width. The calendar lookup falls back to
     * uniqueViewId because setupView may have replaced that icon's id.
     */
    fun setReadOnly(value: Boolean) {
        readOnly = value
        findViewById<TextView>(R.id.labelText).isEnabled = !value
        findViewById<ImageView>(R.id.iconReadonly).visibility = if (value) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.checkBtn).visibility = if (value) View.INVISIBLE else View.VISIBLE
        (findViewById<ImageView>(R.id.iconCalendar) ?: findViewById<ImageView>(uniqueViewId)).visibility = if (value) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Shows red while showValidationError is set and dark otherwise. The installed focus listener
     * clears the flag on any focus change, so a red outline lasts until the label gains or loses
     * focus. After that it turns blue when focused and editable, and dark otherwise. Each call
     * replaces the previous listener.
     */
    private fun setBackgroundResource() {
        if (showValidationError) {
            setBackgroundResource(R.drawable.custom_red_box_outline_shape)
        } else {
            setBackgroundResource(R.drawable.custom_dark_box_outline_shape)
        }
        findViewById<TextView>(R.id.labelText).setOnFocusChangeListener { _, isFocused ->
            showValidationError = false
            if (isFocused && !readOnly) {
                // Focus reaches the label through requestFocus in the dialog methods, so any soft
                // keyboard is closed before the picker appears.
                hideKeyboard()
                setBackgroundResource(R.drawable.custom_blue_box_outline_shape)
            } else {
                setBackgroundResource(R.drawable.custom_dark_box_outline_shape)
            }
        }
    }

    private fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    private fun showDateSelectionDialog() {

        // Focusing first turns the outline blue, through the focus listener, while the dialog is
        // open.
        findViewById<TextView>(R.id.labelText).requestFocus()

        // Starts at the current time in the default zone. With a stored value, the display zone is
        // set before the time so the picker opens on the day as seen in that zone. Example: a
        // stored instant of 23:30 UTC opens on the following day for a UTC+2 zone, where it is
        // 01:30.
        val calendar = Calendar.getInstance()
        if (selectedDate != null) {
            if (displayTimeZone != null) {
                calendar.timeZone = TimeZone.getTimeZone(displayTimeZone)
            }
            calendar.time = selectedDate
        }

        val datePickerDialog = DatePickerDialog(
                context,
                DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    var calendar = Calendar.getInstance()
                    if (selectedDate != null) {
                        calendar.time = selectedDate
                    }
                    calendar.set(year, month, dayOfMonth, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0)
                    selectedDate = calendar.time
                    setDateString()
                    dateSelected = true
                    // The binder runs before the date runnable, so a date handler already sees the
                    // updated value through getDate.
                    binderUpdateRunnable.run()
                    dateSelectionRunnable.run()
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        )

        // A dismiss listener fires on every close, whether after OK or after a cancel, so a field
        // in date-and-time mode always goes on to the time dialog. After OK, the date listener has
        // already run, so the time dialog is seeded from the new date.
        if (!onlySelectDate) {
            datePickerDialog.setOnDismissListener { showTimeSelectionDialog() }
        }
        datePickerDialog.show()
    }

    /**
     * Picks the pattern by mode: time-only first, then date-only, else the combined pattern.
     * SimpleDateFormat prints in the default zone and Joda in the display zone. selectedDate is
     * not null-checked, and every caller sets it first. Example with the time pattern: a pick of
     * 14:07 prints as 2:07:00 PM, because the dialogs set seconds to 0.
     */
    private fun setDateString() {
        var formatString = dateTimeFormatStr
        if (onlySelectTime) {
            formatString = timeFormatStr
        } else if (onlySelectDate) {
            formatString = dateFormatStr
        }

        if (displayTimeZone == null) {
            val simpleDateFormat = SimpleDateFormat(formatString)
            findViewById<TextView>(R.id.labelText).text = simpleDateFormat.format(selectedDate)
        } else {
            val dateTimeFormatter = DateTimeFormat.forPattern(formatString)
            val dateTime = DateTime(selectedDate, DateTimeZone.forID(displayTimeZone))
            findViewById<TextView>(R.id.labelText).text = dateTimeFormatter.print(dateTime)
        }
    }

    private fun  showTimeSelectionDialog() {

        findViewById<TextView>(R.id.labelText).requestFocus()

        val calendar = Calendar.getInstance()
        if (selectedDate != null) {
            if (displayTimeZone != null) {
                calendar.timeZone = TimeZone.getTimeZone(displayTimeZone)
            }
            calendar.time = selectedDate
        }

        // The final false selects the 12-hour picker, which matches the h and aa letters of the
        // built-in patterns.
        TimePickerDialog(
                context,
                TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                    var timeCalendar = Calendar.getInstance()
                    if (selectedDate != null) {
                        timeCalendar.time = selectedDate
                    }

                    // Year, month and day come from the calendar seeded when this dialog opened,
                    // in the display zone if one was set. Hour and minute come from the picker,
                    // and seconds are set to 0.
                    timeCalendar.set(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH),
                            hour,
                            minute,
                            0)

                    if (displayTimeZone != null) {
                        timeCalendar.timeZone = TimeZone.getTimeZone(displayTimeZone)
                    }

                    selectedDate = timeCalendar.time
                    setDateString()
                    binderUpdateRunnable.run()
                    // As with dates, the binder runs before the time runnable, so the time handler
                    // sees the new value.
                    timeSelectionRunnable.run()
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false
        ).show()
    }

    /**
     * Stores and prints a value from code without running any runnable. Only picks made in the
     * dialogs notify listeners.
     */
    fun setDate(date: Date) {
        dateSelected = true
        selectedDate = date
        setDateString()
    }

    fun setDateSelectionRunnable(runnable: Runnable) { this.dateSelectionRunnable = runnable }

    fun setTimeSelectionRunnable(runnable: Runnable) { this.timeSelectionRunnable = runnable }

    fun setBinderUpdateRunnable(runnable: Runnable) { this.binderUpdateRunnable = runnable }

    /**
     * Returns null until a dialog pick or setDate has stored a value.
     */
    fun getDate(): Date? { return selectedDate }

    /**
     * Updates the field as well as the label, so the stored hint matches what is displayed.
     */
    fun setHint(hintText: String) {
        this.hintText = hintText
        findViewById<TextView>(R.id.labelText).hint = this.hintText
    }

    fun setReadonlyIconOnClickListener(runnable: Runnable) { this.readonlyIconClickRunnable = runnable }

    /**
     * Exposes the same label view that the touch and focus listeners are attached to.
     */
    fun getInputView(): TextView { return findViewById(R.id.labelText) }

    /**
     * Turns the outline red until the label's focus next changes. The flag is cleared by the focus
     * listener, not here.
     */
    fun setShowValidationError() {
        showValidationError = true
        setBackgroundResource()
    }
}
