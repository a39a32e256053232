/*
 * Supplies SmartRefreshLayout's default load-more footer: a classic footer with a gray background
 * and scale spinner style. As a side effect, it enables load-more on the layout even when the
 * content does not fill the screen.
 */
package com.landarix.mprinter.ui.encyclopedia.result

import android.content.Context
import com.landarix.mprinter.R
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.scwang.smartrefresh.layout.footer.ClassicsFooter

internal object SubjectFilterRefreshFooterCreator : DefaultRefreshFooterCreator {
    override fun createRefreshFooter(context: Context, layout: RefreshLayout): ClassicsFooter {
        //指定为经典Footer，默认是 BallPulseFooter
        val footer = ClassicsFooter(context)
        layout.setEnableLoadMoreWhenContentNotFull(true)
        footer.setBackgroundResource(R.color.gray)
        footer.setSpinnerStyle(SpinnerStyle.Scale)
        return footer
    }
}
