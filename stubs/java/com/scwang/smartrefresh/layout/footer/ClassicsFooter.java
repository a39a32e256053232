// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout): the 1.x ClassicsFooter over
// 2.0.5's. Its static texts (REFRESH_FOOTER_LOADING, _FINISH, … inherited from 2.0.5) apply to
// footers made afterwards; REFRESH_FOOTER_ALLLOADED, the 1.x name of the "no more data" text, is
// read each time a footer switches to that state.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.util.AttributeSet;

import com.scwang.smart.refresh.layout.constant.SpinnerStyle;

public class ClassicsFooter extends com.scwang.smart.refresh.footer.ClassicsFooter {
    public static String REFRESH_FOOTER_ALLLOADED = null;

    public ClassicsFooter(Context context) {
        super(context);
    }

    public ClassicsFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        if (noMoreData && REFRESH_FOOTER_ALLLOADED != null) {
            mTextNothing = REFRESH_FOOTER_ALLLOADED;
        }
        return super.setNoMoreData(noMoreData);
    }

    @Override
    public ClassicsFooter setSpinnerStyle(SpinnerStyle style) {
        super.setSpinnerStyle(style);
        return this;
    }
}
