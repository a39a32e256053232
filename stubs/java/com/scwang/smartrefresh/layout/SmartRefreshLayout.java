// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout): the 1.x class name, usable
// in layouts and from Java, over the served SmartRefreshLayout 2.0.5 (com.scwang.smart.refresh).
// All behaviour is 2.0.5's; the static creators are forwarded so 1.x callers reach them by this name.
// Like 1.x (and unlike the 2.0.5 kernel alone) it always has a header and a footer: when neither the
// layout nor a default creator gives one, the served classic header/footer is used.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;

import com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

public class SmartRefreshLayout extends com.scwang.smart.refresh.layout.SmartRefreshLayout {
    public SmartRefreshLayout(Context context) {
        super(context);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        if (!isInEditMode()) {
            if (getRefreshHeader() == null && sHeaderCreator == null) {
                setRefreshHeader(new ClassicsHeader(getContext()));
            }
            if (getRefreshFooter() == null && sFooterCreator == null) {
                setRefreshFooter(new ClassicsFooter(getContext()));
            }
        }
        super.onAttachedToWindow();
    }

    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        com.scwang.smart.refresh.layout.SmartRefreshLayout.setDefaultRefreshHeaderCreator(creator);
    }

    public static void setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator creator) {
        com.scwang.smart.refresh.layout.SmartRefreshLayout.setDefaultRefreshFooterCreator(creator);
    }
}
