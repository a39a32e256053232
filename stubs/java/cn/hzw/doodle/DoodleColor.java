// Stand-in for Doodle (cn.hzw.doodle): a plain colour (ARGB int).
package cn.hzw.doodle;

import android.graphics.Paint;

import cn.hzw.doodle.core.IDoodleColor;
import cn.hzw.doodle.core.IDoodleItem;

public class DoodleColor implements IDoodleColor {
    private int mColor;

    public DoodleColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public void config(IDoodleItem item, Paint paint) {
        paint.setShader(null);
        paint.setColor(mColor);
    }

    @Override
    public IDoodleColor copy() {
        return new DoodleColor(mColor);
    }
}
