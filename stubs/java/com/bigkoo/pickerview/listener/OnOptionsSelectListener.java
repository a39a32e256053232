// Stand-in for Android-PickerView (com.bigkoo.pickerview): receives the positions chosen in an OptionsPickerView.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    /** Positions in the first, second and third wheel (0 for a wheel that has no items). */
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
