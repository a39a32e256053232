/*
 * Supplies SmartRefreshLayout's default pull-to-refresh header. It is a classic header drawn fixed
 * behind the content, with gray as the primary color and black as the accent color.
 */
package com.landarix.mprinter.ui.encyclopedia.result

import android.content.Context
import com.landarix.mprinter.R
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.scwang.smartrefresh.layout.header.ClassicsHeader

internal object SubjectFilterRefreshHeaderCreator : DefaultRefreshHeaderCreator {
    override fun createRefreshHeader(context: Context, layout: RefreshLayout): ClassicsHeader {
        // setSpinnerStyle returns the header, so the result can be assigned directly.
        val header = ClassicsHeader(context).setSpinnerStyle(SpinnerStyle.FixedBehind)
        header.setPrimaryColorId(R.color.gray)
        header.setAccentColorId(R.color.black)
        return header
    }
}
