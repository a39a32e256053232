/*
 * ViewPager for image previews that lets a zoomable ImageViewTouch page pan sideways before the
 * pager takes the swipe.
 */
package com.landarix.mprinter.widget.viewpager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.landarix.mprinter.widget.imagezoom.ImageViewTouch;

public class PreviewViewPager extends ViewPager {

    public PreviewViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // When the touched view is an ImageViewTouch that can still move by dx, the pager reports
        // a scrollable child and leaves the drag to it.
        if (v instanceof ImageViewTouch
                && ((ImageViewTouch) v).canScroll(dx)) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
