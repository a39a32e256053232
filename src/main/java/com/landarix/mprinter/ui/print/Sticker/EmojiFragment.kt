/*
 * Shows an emoji picker: four tabbed pages, each a three-column grid of image resource ids, and
 * returns the chosen id to the calling activity. Each sub-page reports a tapped id through a
 * callback that stores it in the host's selectedEmoji, and resetting a page sends -1 back the same
 * way. Any pager scroll state change clears the current page and resets the choice. Confirm sends
 * the id as a one-element Integer list under KEY_SELECTED_EMOJI, then finishes the activity.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.mprinter.R
import kotlinx.android.synthetic.main.fragment_emoji.*
import kotlinx.android.synthetic.main.fragment_sub_emoji.*

class EmojiFragment : Fragment() {

    companion object {
        /**
         * Extra key for the result intent; the value is an ArrayList<Int> holding exactly one
         * resource id.
         */
        const val KEY_SELECTED_EMOJI = "SELECTED_EMOJI"
    }

    // 子页面集合
    private val fragmentList = ArrayList<SubEmojiFragment>()
    // 标题集合
    private val titles = ArrayList<String>()
    // 选中的图片资源 id
    private var selectedEmoji = -1
    // 回调
    private val onSelectedEmoji: (Int) -> Unit = { selectedEmoji = it }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_emoji, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before the adapter is set, because getCount and getItem read fragmentList.
        initData()

        vp.adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragmentList[position]
            }

            override fun getCount(): Int {
                return fragmentList.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return titles[position]
            }
        }

        // With four pages, a limit of 3 keeps every page alive, so clearSelected on the current
        // page has a live adapter to clear.
        vp.offscreenPageLimit = 3
        vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // Fires on dragging, settling and idle alike, so starting a swipe clears the page
                // still shown and resets selectedEmoji to -1; a tap only survives if the pager is
                // not scrolled before confirm.
                fragmentList[vp.currentItem].clearSelected()
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {}
        })

        tab_layout.setupWithViewPager(vp)
        tab_layout.setSelectedTabIndicatorColor(resources.getColor(R.color.pink))
        // 确认
        tv_confirm.setOnClickListener {
            // -1 is the shared "nothing chosen" value, set initially and by every clearSelected
            // call.
            if (selectedEmoji != -1) {
                val intent = Intent()
                val list = ArrayList<Int>()
                list.add(selectedEmoji)
                intent.putIntegerArrayListExtra(KEY_SELECTED_EMOJI, list)
                activity?.setResult(Activity.RESULT_OK, intent)
                activity?.finish()
            } else {
                ToastUtils.showLong(resources.getString(R.string.select_emoticon))
            }
        }

        iv_back.setOnClickListener { activity?.finish() }
        tv_title.setText(R.string.select_emoticon)
    }

    // 初始化数据
    private fun initData() {
        fragmentList.add(
            SubEmojiFragment.newInstance(
                onSelectedEmoji,
                R.mipmap.people0,
                R.mipmap.people1,
                R.mipmap.people2,
                R.mipmap.people3,
                R.mipmap.people4,
                R.mipmap.people5,
                R.mipmap.people6,
                R.mipmap.people7,
                R.mipmap.people8
            )
        )
        // Page order must match the title order added below, since getPageTitle indexes titles by
        // the same position.
        fragmentList.add(
            SubEmojiFragment.newInstance(
                onSelectedEmoji,
                R.mipmap.animal0, R.mipmap.animal1,
                R.mipmap.animal2, R.mipmap.animal3, R.mipmap.animal4,
                R.mipmap.animal5, R.mipmap.animal6, R.mipmap.animal7,
                R.mipmap.animal8, R.mipmap.animal9, R.mipmap.animal10,
                R.mipmap.animal11
            )
        )
        fragmentList.add(
            SubEmojiFragment.newInstance(
                onSelectedEmoji,
                R.mipmap.weather0, R.mipmap.weather1,
                R.mipmap.weather2, R.mipmap.weather3, R.mipmap.weather4,
                R.mipmap.weather5, R.mipmap.weather6, R.mipmap.weather7,
                R.mipmap.weather8, R.mipmap.weather9, R.mipmap.weather10,
                R.mipmap.weather11
            )
        )
        fragmentList.add(
            SubEmojiFragment.newInstance(
                onSelectedEmoji,
                R.mipmap.school0,
                R.mipmap.school1,
                R.mipmap.school2,
                R.mipmap.school3,
                R.mipmap.school4,
                R.mipmap.school5,
                R.mipmap.school6,
                R.mipmap.school7,
                R.mipmap.school8,
                R.mipmap.school9
            )
        )

        // Index-aligned with fragmentList: emoji, animal, weather, school.
        titles.add(resources.getString(R.string.emoji))
        titles.add(resources.getString(R.string.animal))
        titles.add(resources.getString(R.string.weather))
        titles.add(resources.getString(R.string.school))
    }

    class SubEmojiFragment : Fragment() {
        /**
         * Not kept in arguments, so it is null after the system recreates this fragment;
         * onViewCreated then fetches the parent's callback.
         */
        protected var selectedListener: ((Int) -> Unit)? = null

        private var adapter: SubEmojiAdapter? = null

        companion object {
            // 创建子页面
            fun newInstance(selectedListener: (Int) -> Unit, vararg resource: Int): SubEmojiFragment {
                return SubEmojiFragment().apply {
                    this.selectedListener = selectedListener
                    val bundle = Bundle()
                    // Ids go into arguments so they survive fragment recreation, unlike the
                    // listener.
                    bundle.putIntArray("path", resource)
                    arguments = bundle
                }
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.fragment_sub_emoji, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Three columns, matching the width divisor in convert.
            recyclerview.layoutManager = GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false)
            if (selectedListener == null) selectedListener = (parentFragment as? EmojiFragment)?.onSelectedEmoji
            arguments?.run {
                adapter = SubEmojiAdapter().apply {
                    val list = ArrayList<Emoji>()
                    // Relies on newInstance having stored the "path" array; each id becomes an
                    // unselected Emoji.
                    getIntArray("path")!!.forEach {
                        list.add(Emoji(it))
                    }
                    setNewData(list)
                }
                recyclerview.adapter = adapter
            }
        }

        fun clearSelected() {
            adapter?.clearSelected()
            // Tells the host the choice is gone, resetting its selectedEmoji to -1.
            selectedListener?.invoke(-1)
        }

        /**
         * selected is mutable so the adapter can flip it in place before rebinding.
         */
        private data class Emoji(val resId: Int, var selected: Boolean = false)

        // 图片
        private inner class SubEmojiAdapter : BaseQuickAdapter<Emoji, BaseViewHolder>(R.layout.item_emoji, ArrayList()) {
            /**
             * Last bound icon that was shown as selected, so clearSelected can hide it without a
             * rebind.
             */
            private var selectedEmoji: ImageView? = null

            override fun convert(helper: BaseViewHolder, item: Emoji) {
                // Screen width minus four 20dp gaps, split across three columns; for example a
                // 1080px screen at density 3 gives (1080 - 4 * 60) / 3 = 280px squares.
                val size = (ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(20f) * 4) / 3
                helper.itemView.layoutParams = RecyclerView.LayoutParams(
                    size, size
                ).apply {
                    rightMargin = ConvertUtils.dp2px(20f)
                    bottomMargin = ConvertUtils.dp2px(20f)
                }
                // 图片
                helper.setImageResource(R.id.image, item.resId)
                // 图片选中图标
                helper.setVisible(R.id.selected_icon, item.selected)
                if (item.selected) {
                    // Remembers this icon view for clearSelected.
                    selectedEmoji = helper.getView(R.id.selected_icon)
                }
                // Rebound on every bind so the listener captures the current item.
                helper.getView<View>(R.id.image).setOnClickListener {
                    // Clearing all flags first keeps at most one item selected.
                    for (datum in data) {
                        datum.selected = false
                    }
                    item.selected = true
                    // Rebinds all visible items so the old icon hides and the new one shows.
                    notifyDataSetChanged()
                    selectedListener?.invoke(item.resId)
                }

            }

            /**
             * 清除图标选中
             */
            fun clearSelected() {
                for (datum in data) {
                    datum.selected = false
                }
                // No rebind happens here; the flags are already false, so the next bind of any
                // item agrees with this hidden icon.
                selectedEmoji?.visibility = View.GONE
            }
        }
    }
}
