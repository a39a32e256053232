/*
 * Hands the layout view_load_more and the ids of its loading, failed and ended views to the
 * LoadMoreView base class, which decides which of them shows.
 */
package com.landarix.mprinter.widget.loadmore

import com.chad.library.adapter.base.loadmore.LoadMoreView
import com.landarix.mprinter.R

/**
 * The load-more footer of the material grid: a spinner while a page loads, a tap-to-retry text
 * when it failed, and an end text when there are no more pages (view_load_more).
 */
class CustomLoadMoreView : LoadMoreView() {
    override fun getLayoutId(): Int = R.layout.view_load_more
    override fun getLoadingViewId(): Int = R.id.load_more_loading_view
    override fun getLoadFailViewId(): Int = R.id.load_more_load_fail_view
    override fun getLoadEndViewId(): Int = R.id.load_more_load_end_view
}
