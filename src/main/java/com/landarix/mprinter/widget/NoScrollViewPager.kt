/*
 * A ViewPager that returns false for both touch interception and touch handling, so the user
 * cannot swipe between its pages.
 */
package com.landarix.mprinter.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class NoScrollViewPager : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(arg0: MotionEvent): Boolean {
        return false
    }

    override fun onTouchEvent(arg0: MotionEvent): Boolean {
        return false
    }
}
