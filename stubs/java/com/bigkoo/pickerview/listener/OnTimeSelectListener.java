// Stand-in for Android-PickerView (com.bigkoo.pickerview): receives the date chosen in a TimePickerView.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    /** {@code v} is the view the picker was shown for (may be null). */
    void onTimeSelect(Date date, View v);
}
