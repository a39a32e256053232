// Stand-in for Doodle (cn.hzw.doodle): turns the doodle view's touch events into gestures.
package cn.hzw.doodle.core;

import android.view.MotionEvent;

public interface IDoodleTouchDetector {
    boolean onTouchEvent(MotionEvent event);
}
