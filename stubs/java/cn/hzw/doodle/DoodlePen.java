// Stand-in for Doodle (cn.hzw.doodle): the pens. BRUSH paints in the current colour; ERASER
// uncovers the original bitmap; TEXT and BITMAP mark a tap as "create an item here".
package cn.hzw.doodle;

import cn.hzw.doodle.core.IDoodlePen;

public enum DoodlePen implements IDoodlePen {
    BRUSH,
    ERASER,
    TEXT,
    BITMAP,
    MOSAIC
}
