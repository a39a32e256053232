/*
 * Lets a checked radio button be turned off by tapping it again.
 */
package com.landarix.mprinter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A RadioButton that a second tap turns off again. When it sits in a RadioGroup, turning it off
 * clears the group's check, so the group's listener hears -1.
 */
public class ToggleRadioButton extends RadioButton {

    public ToggleRadioButton(Context context) {
        super(context);
    }

    public ToggleRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void toggle() {
        // RadioButton's own toggle only ever checks, so the checked case is handled here. Inside a
        // RadioGroup the group clears its check; anywhere else the button unchecks itself.
        if (isChecked()) {
            if (getParent() instanceof RadioGroup) {
                ((RadioGroup) getParent()).clearCheck();
            } else {
                setChecked(false);
            }
        } else {
            super.toggle();
        }
    }
}
