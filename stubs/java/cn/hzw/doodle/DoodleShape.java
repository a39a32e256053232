// Stand-in for Doodle (cn.hzw.doodle): the stroke shapes: HAND_WRITE follows the finger, LINE,
// ARROW, HOLLOW_RECT, FILL_RECT, HOLLOW_CIRCLE and FILL_CIRCLE span the drag's start and end.
package cn.hzw.doodle;

import cn.hzw.doodle.core.IDoodleShape;

public enum DoodleShape implements IDoodleShape {
    HAND_WRITE,
    LINE,
    ARROW,
    HOLLOW_RECT,
    FILL_RECT,
    HOLLOW_CIRCLE,
    FILL_CIRCLE
}
