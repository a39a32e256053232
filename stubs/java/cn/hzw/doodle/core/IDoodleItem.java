// Stand-in for Doodle (cn.hzw.doodle): one thing drawn on the doodle (e.g. a stroke), in the
// coordinates of the doodle's bitmap.
package cn.hzw.doodle.core;

import android.graphics.Canvas;

public interface IDoodleItem {
    IDoodlePen getPen();

    IDoodleShape getShape();

    IDoodleColor getColor();

    float getSize();

    void draw(Canvas canvas);

    void addItemListener(IDoodleItemListener listener);

    void removeItemListener(IDoodleItemListener listener);
}
