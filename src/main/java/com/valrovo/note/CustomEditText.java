package com.valrovo.note;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The text field of the note dialogs, which the reader's selection menu focuses and hides the
 * keyboard of (ShowKeyboardRunnable, HideKeyboardOnScrollListener).
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
