/*
 * Draws a row of small dot views, one per page, with the current page's dot using the selected
 * drawable. setPageSize rebuilds the dots and resets the selection to the first page, and
 * setSelectedPage then swaps the backgrounds of just two dots. With a page count of 0 or 1 no dots
 * are shown and setSelectedPage does nothing.
 */
package com.landarix.mprinter.dialog.subject;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.landarix.mprinter.R;

public class PageIndicator extends LinearLayout {

    private int mPageSize = 0;
    private int mCurrentSelectedPage = 0;

    public PageIndicator(Context context) {
        super(context);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
        // Clears old dots for every size, so shrinking to one page leaves the row empty.
        removeAllViews();
        if (mPageSize > 1) {
            mCurrentSelectedPage = 0;
            // Dots are 7dp squares with 3dp on each side; at density 2.0 that is 14px wide with
            // 6px margins.
            int width = dp2px(7);
            int margin = dp2px(3);

            LinearLayout.LayoutParams layoutParams = new LayoutParams(width, width);
            layoutParams.setMargins(margin, 0, margin, 0);
            // Dot creation is deferred to the view's message queue, and the loop reads mPageSize
            // when it runs.
            post( ()-> {
                for (int i = 0; i < mPageSize; i++) {
                    View v = new View(getContext());
                    if (i == mCurrentSelectedPage) {
                        v.setBackgroundResource(R.drawable.page_indicator_selected);
                    } else {
                        v.setBackgroundResource(R.drawable.page_indicator_unselected);
                    }
                    addView(v, layoutParams);
                }
            });
        }
    }

    /**
     * page must be an existing child index, from 0 to mPageSize - 1.
     */
    public void setSelectedPage(int page) {
        if (mPageSize > 1) {
            if (page != mCurrentSelectedPage) {
                getChildAt(mCurrentSelectedPage).setBackgroundResource(R.drawable.page_indicator_unselected);
                getChildAt(page).setBackgroundResource(R.drawable.page_indicator_selected);
                mCurrentSelectedPage = page;
            }
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 + 0.5
     * = 5.
     */
    private int dp2px(float dpVal) {
        return  (int) (dpVal * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
