// Stand-in for Doodle (cn.hzw.doodle): settings a caller keeps for a DoodleView. The app uses the
// brush as an eraser over scanned pages, so the default paint colour is white.
package cn.hzw.doodle;

import android.graphics.Color;

public class DoodleParams {
    /** Brush size in units of IDoodle.getUnitSize() (dp on screen); <= 0 means unset. */
    public float mPaintUnitSize = -1;
    /** Brush size in bitmap pixels; <= 0 means unset. */
    public float mPaintPixelSize = -1;
    public int mPaintColor = Color.WHITE;
    /** Magnification of the zoomer (the loupe near the finger); <= 0 shows none. */
    public float mZoomerScale = 2.5f;
    /** Whether selected items may be scaled by gestures. */
    public boolean mSupportScaleItem = true;
    /** Whether strokes may reach outside the bitmap. */
    public boolean mIsDrawableOutside = false;
    public float mMinScale = 0.25f;
    public float mMaxScale = 5f;
}
