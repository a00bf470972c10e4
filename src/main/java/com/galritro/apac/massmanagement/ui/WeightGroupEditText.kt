/*
 * A compound weight field that switches between a display state and an edit state. setupView reads
 * the XML attributes, inflates the layout and wires the listeners. Touches, clicks, the IME Done
 * key, the confirm button and focus changes all pass through toggleEditMode, which swaps
 * backgrounds, margins, pointer, confirm button and keyboard. The shared flag editMode decides the
 * direction of each toggle, and previousInputTxt holds the text to restore when editing ends
 * without confirmation. Callers attach optional runnables for edit start, confirmation and focus
 * loss.
 */
package com.galritro.apac.massmanagement.ui

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.galritro.apac.massmanagement.R

class WeightGroupEditText: androidx.constraintlayout.widget.ConstraintLayout {
    /**
     * Flag passed to showSoftInput when edit mode opens.
     */
    private val KEYBOARD_SHOW = InputMethodManager.SHOW_FORCED

    private lateinit var titleTxtView: TextView
    private lateinit var weightInputTxtView: EditText
    private lateinit var confirmBtn: ImageButton
    private lateinit var bgContainer: View
    private lateinit var bgContainerEdit: View
    private lateinit var pointer: ImageView

    /**
     * Stored values let the setters reapply them when called with null; null here means no value
     * was supplied, so the inflated view keeps its own text.
     */
    private var titleTxt: String? = null
    private var hintText: String? = null
    private var weightInputTxt: String? = null
    private var editMode = false
    /**
     * Captured on entering edit mode and written back to the field when editing ends without
     * confirmation.
     */
    private var previousInputTxt = ""
    /**
     * Remembered so that leaving edit mode can pick the matching background again.
     */
    private var overWeight = false

    /**
     * Optional callbacks; each one runs after its matching state change.
     */
    private var editRunnable: Runnable? = null
    private var focusRemovedRunnable: Runnable? = null
    private var confirmBtnRunnable: Runnable? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ){
        setupView(context, attrs)
    }

    /**
     * defStyleRes is not used; this behaves like the three-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyle
    ){
        setupView(context, attrs)
    }



    private fun setupView(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            // Each attribute overrides the stored field only when present, so a missing attribute
            // leaves any earlier value in place.
            val ta = context.obtainStyledAttributes(attrs, R.styleable.weight_group_edit_text_attrs, 0, 0)
            val titleTxt = ta.getString(R.styleable.weight_group_edit_text_attrs_weightGroupTitle)
            if (titleTxt != null) this.titleTxt = titleTxt
            val hintTxt = ta.getString(R.styleable.weight_group_edit_text_attrs_weightGroupHint)
            if (hintTxt != null) this.hintText = hintTxt
            val weightInputTxt = ta.getString(R.styleable.weight_group_edit_text_attrs_weightGroupInitialWeight)
            if (weightInputTxt != null) this.weightInputTxt = weightInputTxt
            ta.recycle()
        }

        LayoutInflater.from(context).inflate(R.layout.weight_group_edit_text, this, true)

        titleTxtView = findViewById(R.id.title_txt)
        weightInputTxtView = findViewById(R.id.weight_input_txt)
        confirmBtn = findViewById(R.id.confirm_btn)
        bgContainer = findViewById(R.id.bg_container)
        bgContainerEdit = findViewById(R.id.bg_container_edit)
        pointer = findViewById(R.id.pointer)

        // The container must be focusable so that requestFocus in the click handler can take
        // focus, and so the focus listener below sees focus loss.
        isFocusable = true
        isFocusableInTouchMode = true

        setTitleTxt()
        setHintTxt()
        setWeightInputTxt()

        // Handle touch event on the whole layout
        setOnTouchListener(object : OnTouchListener {
            // Consumes every touch on the container and turns ACTION_UP into performClick, so the
            // click listener below handles the tap.
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                if (MotionEvent.ACTION_UP == event.action) {
                    performClick()
                }

                return true
            }
        })

        // Handle click event on the whole layout
        setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                requestFocus()
                if (!editMode) {
                    toggleEditMode()
                }
            }
        })

        // Handle touch event on EditText part
        weightInputTxtView.setOnTouchListener(object : OnTouchListener {
            // In display mode the first touch is consumed to enter edit mode, so it does not reach
            // the EditText; in edit mode returning false lets the EditText handle the touch
            // normally.
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                if (!editMode) {
                    toggleEditMode()
                    weightInputTxtView.requestFocus()
                } else {
                    return false;
                }

                return true
            }
        })

        weightInputTxtView.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Done goes through the confirm button, so the keyboard and the button share one
                // path that keeps the typed text; returning false leaves default IME handling in
                // place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirmBtn.performClick()
                }
                return false
            }
        })

        confirmBtn.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                // true keeps the current text rather than restoring previousInputTxt.
                toggleEditMode(true)
                confirmBtnRunnable?.run()
            }
        })

        setOnFocusChangeListener(object : OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                // Exits only when neither the container nor the EditText has focus, so focus
                // moving from the container into the EditText does not cancel editing; this exit
                // reverts the text.
                if (editMode && !hasFocus && !weightInputTxtView.isFocused) {
                    toggleEditMode()
                    focusRemovedRunnable?.run()
                }
            }
        })

        weightInputTxtView.setOnFocusChangeListener(object : OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (editMode && !hasFocus) {
                    toggleEditMode()
                    focusRemovedRunnable?.run()
                } else if (editMode && hasFocus) {
                    // The hint is cleared while editing; the exit branch restores it if the field
                    // is left empty.
                    weightInputTxtView.hint = null
                }
            }
        })
    }

    /**
     * Flips editMode each call. Example: entering with "72.5" saves it, and the user then types
     * "80". A focus-loss exit (false) puts "72.5" back, while a confirm exit (true) keeps "80".
     */
    private fun toggleEditMode (updateTxtInput: Boolean = false) {
        // The params are changed in place and assigned back at the end so the layout picks up the
        // new margins.
        val params = weightInputTxtView.layoutParams as LayoutParams
        if (!editMode) {
            previousInputTxt = weightInputTxtView.text.toString()
            editMode = true
            bgContainer.visibility = INVISIBLE
            bgContainerEdit.visibility = VISIBLE
            confirmBtn.visibility = VISIBLE
            weightInputTxtView.isCursorVisible = true
            weightInputTxtView.setBackgroundColor(ContextCompat.getColor(context, R.color.baseForeground))
            // Margins are raw pixels, 8 on each side, and are reset to 0 on exit.
            params.setMargins(8, 0, 8, 0)
            pointer.visibility = VISIBLE
            weightInputTxtView.requestFocus()
            showKeyboard(true)

            // Runs after the state change and keyboard request, so the callback sees edit mode
            // already active.
            editRunnable?.run()
        } else {
            if (!updateTxtInput) {
                weightInputTxtView.setText(previousInputTxt)
            }
            editMode = false
            // Uses the stored flag, so an overweight change made during editing shows once
            // bgContainer becomes visible again.
            bgContainer.setBackgroundResource(if (!overWeight) R.drawable.weight_group_bg else R.drawable.weight_group_bg_overweight)
            bgContainer.visibility = VISIBLE
            bgContainerEdit.visibility = INVISIBLE
            confirmBtn.visibility = GONE
            weightInputTxtView.isCursorVisible = false
            weightInputTxtView.setBackgroundResource(0)

            // Reapplies the hint cleared on entry, but only when no text remains.
            if (weightInputTxtView.text.isEmpty()) {
                setHintTxt()
            }

            params.setMargins(0, 0, 0, 0)
            pointer.visibility = INVISIBLE
            showKeyboard(false)
        }

        weightInputTxtView.layoutParams = params
    }

    fun setConfirmBtnRunnable(r: Runnable) {
        confirmBtnRunnable = r
    }

    fun setEditRunnable(r: Runnable) {
        editRunnable = r
    }

    fun setFocusRemovedRunnable(r: Runnable) {
        focusRemovedRunnable = r
    }

    /**
     * A non-null argument replaces the stored title; null just reapplies the stored one. If the
     * stored value is also null, the view is left untouched.
     */
    fun setTitleTxt(t: String? = null) {
        if (t != null) this.titleTxt = t
        if (this.titleTxt!= null) titleTxtView.setText(titleTxt)
    }

    fun setHintTxt(t: String? = null) {
        if (t != null) this.hintText = t
        if (this.hintText != null) weightInputTxtView.hint = hintText
    }

    fun setWeightInputTxt(t: String? = null) {
        if (t != null) this.weightInputTxt = t
        if (this.weightInputTxt != null) weightInputTxtView.setText(weightInputTxt)

    }

    /**
     * Parses the live field text: "72.5" gives 72.5, while "", "abc" or "72,5" give null.
     */
    fun getWeightInputTxt(): Double? {
        return weightInputTxtView.text.toString().toDoubleOrNull()
    }

    fun setOverweight(overweight: Boolean) {
        // While editing, bgContainer is invisible, so the new background only shows after edit
        // mode ends.
        if (overweight) bgContainer.setBackgroundResource(R.drawable.weight_group_bg_overweight) else bgContainer.setBackgroundResource(R.drawable.weight_group_bg)
        overWeight = overweight
    }

    /**
     * Read-only mode blanks the hint and disables both views; leaving it restores the hint from
     * the stored hintText.
     */
    fun setReadonly(readonly: Boolean) {
        if(readonly) {
            findViewById<ImageView>(R.id.iconReadonly).visibility = View.VISIBLE
            isEnabled = false
            weightInputTxtView.isEnabled = false
            weightInputTxtView.hint = ""
        } else {
            findViewById<ImageView>(R.id.iconReadonly).visibility = View.GONE
            isEnabled = true
            weightInputTxtView.isEnabled = true
            weightInputTxtView.hint = hintText
        }
    }

    /**
     * Hiding uses the container's window token, and showing targets the EditText.
     */
    fun showKeyboard(show: Boolean) {
        if (show) (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(weightInputTxtView, KEYBOARD_SHOW)
        else (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(windowToken, 0)
    }
}
