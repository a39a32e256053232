// Stand-in for IndicatorSeekBar (com.warkiz.widget): callbacks of an IndicatorSeekBar.
package com.warkiz.widget;

public interface OnSeekChangeListener {
    /** Called for every change of the value, from the user or from setProgress. */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
