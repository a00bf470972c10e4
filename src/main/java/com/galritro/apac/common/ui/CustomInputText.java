package com.galritro.apac.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galritro.apac.common.R;

/**
 * A titled text input with a small progress bar. It is Java so that Kotlin can use both `text` and
 * getText(). The title and hint come from custom_edit_text_attributes, and android:inputType (e.g.
 * textPassword) is applied to the input.
 */
public class CustomInputText extends LinearLayout {
    private final TextView titleView;
    private final AutoCompleteTextView input;
    private final ProgressBar progressBar;
    private boolean showValidationError = false;

    public CustomInputText(Context context) {
        this(context, null);
    }

    public CustomInputText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        // The same AutoCompleteTextView is returned as an EditText by the getters below.
        input = new AutoCompleteTextView(context);
        // An android:inputType applied below can change this, because the input type also controls
        // single-line mode.
        input.setSingleLine(true);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(GONE);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.custom_edit_text_attributes);
            titleView.setText(a.getString(R.styleable.custom_edit_text_attributes_title));
            input.setHint(a.getString(R.styleable.custom_edit_text_attributes_hint));
            a.recycle();
            // android:inputType is read on its own because it is not part of the custom styleable.
            TypedArray t = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.inputType});
            // Applied only when present; otherwise the default input type stays.
            if (t.hasValue(0)) input.setInputType(t.getInt(0, 0));
            t.recycle();
        }
        addView(titleView);
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(progressBar);

        // A focus change clears the validation error, as in CustomInputDateTime
        input.setOnFocusChangeListener((v, focused) -> {
            // Cleared before updateBackground, so the outline follows focus again.
            showValidationError = false;
            updateBackground(focused);
        });
        // A click on the field focuses the input and opens the keyboard
        setOnClickListener(v -> {
            input.requestFocus();
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, 0);
        });
        // Sets the initial dark outline; without this the view has no outline until the first
        // focus change.
        updateBackground(false);
    }

    private void updateBackground(boolean focused) {
        if (showValidationError) {
            setBackgroundResource(R.drawable.custom_red_box_outline_shape);
        } else {
            setBackgroundResource(focused ? R.drawable.custom_blue_box_outline_shape : R.drawable.custom_dark_box_outline_shape);
        }
    }

    public String getText() {
        return input.getText().toString();
    }

    public void setText(String text) {
        input.setText(text);
    }

    /**
     * The red outline stays until the input's focus changes.
     */
    public void setShowValidationError() {
        showValidationError = true;
        // Passing false does not matter, because showValidationError takes precedence over focus.
        updateBackground(false);
    }

    public void setProgressBarVisibility(boolean show) {
        setProgressBarVisibility(show, false);
    }

    /**
     * With disableInput the input is disabled while the progress bar shows.
     */
    public void setProgressBarVisibility(boolean show, boolean disableInput) {
        progressBar.setVisibility(show ? VISIBLE : GONE);
        // Every call enables the input unless show and disableInput are both true.
        input.setEnabled(!(show && disableInput));
    }

    public AutoCompleteTextView getAutoCompleteInputView() {
        return input;
    }

    public EditText getInputView() {
        return input;
    }

    /**
     * Same view as getAutoCompleteInputView and getInputView.
     */
    public EditText getInputText() {
        return input;
    }
}
