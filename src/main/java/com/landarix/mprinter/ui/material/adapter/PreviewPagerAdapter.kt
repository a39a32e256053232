/*
 * Keeps its own copy of the items, and a null list starts it empty; getItem builds a new page for
 * the item at that index.
 */
package com.landarix.mprinter.ui.material.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.landarix.mprinter.api.responder.ChannelInfoBean
import com.landarix.mprinter.ui.material.preview.PreviewItemFragment

/**
 * One full-screen PreviewItemFragment per material image.
 */
class PreviewPagerAdapter(fm: FragmentManager, items: List<ChannelInfoBean.Data>?) : FragmentStatePagerAdapter(fm) {

    private val mItems = ArrayList<ChannelInfoBean.Data>()

    init {
        items?.let { mItems.addAll(it) }
    }

    fun addAll(items: List<ChannelInfoBean.Data>) {
        // Does not refresh the pager; callers must call notifyDataSetChanged for new pages to
        // appear.
        mItems.addAll(items)
    }

    override fun getItem(position: Int): Fragment = PreviewItemFragment.newInstance(mItems[position])

    override fun getCount(): Int = mItems.size
}
