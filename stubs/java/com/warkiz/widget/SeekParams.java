// Stand-in for IndicatorSeekBar (com.warkiz.widget): the state handed to OnSeekChangeListener.onSeeking.
package com.warkiz.widget;

/**
 * The library's SeekParams also carries tickText. This stub has no such field.
 */
public class SeekParams {
    /** The seek bar that changed. */
    public IndicatorSeekBar seekBar;
    /** The value rounded to an int. */
    public int progress;
    /** The value as a float (between min and max). */
    public float progressFloat;
    /** True when the change came from the user's touch. */
    public boolean fromUser;
    /** Index of the tick the value sits on, when the bar has ticks; else -1. */
    public int thumbPosition = -1;

    SeekParams(IndicatorSeekBar seekBar) {
        this.seekBar = seekBar;
    }
}
