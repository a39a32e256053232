/*
 * Serves a list of fragments, with optional titles, as pages for a FragmentPagerAdapter. The
 * titled constructor goes through setFragment. setFragment removes each fragment in the current
 * list in one transaction and runs it at once. It then swaps in the new list and notifies the
 * pager. The other constructor only stores its list and leaves the titles null.
 */
package com.landarix.mprinter.ui.encyclopedia.adpter

import android.annotation.SuppressLint
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class BaseFragmentAdapter : FragmentPagerAdapter {
    private var fragmentList: List<Fragment>? = ArrayList()
    private var mTitles: List<String>? = null

    constructor(fm: FragmentManager, fragmentList: java.util.ArrayList<Fragment>) : super(fm) {
        this.fragmentList = fragmentList
    }

    constructor(
        fm: FragmentManager,
        fragmentList: List<Fragment>,
        titleList: List<String>
    ):super(fm) {
        setFragment(fm, fragmentList, titleList)
    }

    @SuppressLint("CommitTransaction")
    private fun setFragment(
        fm: FragmentManager,
        fragments: List<Fragment>,
        titles: List<String>
    ) {
        mTitles = titles
        fragmentList?.let {
            // 移除原有的 fragment 后再替换为新的列表
            val ft = fm.beginTransaction()
            fragmentList?.let {
                for (f in it) {
                    ft.remove(f)
                }
            }
            ft.commitAllowingStateLoss()
            // Runs the removal now, before the new list is installed and notifyDataSetChanged asks
            // the pager for pages.
            fm.executePendingTransactions()
        }

        fragmentList = fragments
        notifyDataSetChanged()

    }


    /**
     * Without titles, as with the list-only constructor, every page title is an empty string.
     */
    override fun getPageTitle(position: Int) = mTitles?.get(position) ?: ""

    override fun getItem(position: Int) = fragmentList!![position]

    override fun getCount() = fragmentList!!.size

}
