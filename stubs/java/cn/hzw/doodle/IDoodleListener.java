// Stand-in for Doodle (cn.hzw.doodle): events of a DoodleView.
package cn.hzw.doodle;

import android.graphics.Bitmap;

import cn.hzw.doodle.core.IDoodle;

public interface IDoodleListener {
    /** save() produced {@code doodleBitmap}; run {@code callback} when done with it. */
    void onSaved(IDoodle doodle, Bitmap doodleBitmap, Runnable callback);

    /** The view has its size and the bitmap is fitted: sizes based on getUnitSize() can be set. */
    void onReady(IDoodle doodle);
}
