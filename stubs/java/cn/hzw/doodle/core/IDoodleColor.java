// Stand-in for Doodle (cn.hzw.doodle): the colour a stroke is painted with.
package cn.hzw.doodle.core;

import android.graphics.Paint;

public interface IDoodleColor {
    /** Sets up {@code paint} to paint in this colour. */
    void config(IDoodleItem item, Paint paint);

    IDoodleColor copy();
}
