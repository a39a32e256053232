/*
 * Shows saved sticker records in two tabs: a draft box that reads record type 0 and a history list
 * that reads type 1. The outer fragment builds the tab titles, one TabRecordFragment per title, a
 * ViewPager and a TabLayout, and uses a title-bar dustbin icon to delete every record of the shown
 * tab. Each tab observes its record list from the sticker DAO, feeds it to a RecordAdapter and
 * shows an empty-state layout when there are no records. Tapping a row passes its id and type to
 * setResult with RESULT_OK and then calls finish.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.app.Activity
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.mprinter.R
import com.landarix.mprinter.data.AppDatabase
import com.landarix.mprinter.data.entity.Record
import com.landarix.mprinter.ui.BaseFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import top.limuyang2.customldialog.IOSMsgDialog

class RecordManagerFragment : BaseFragment() {
    /**
     * Tab titles in pager order. Each TabRecordFragment compares its title with these strings to
     * decide which record type it lists.
     */
    var tabs: MutableList<String> = ArrayList()
    /**
     * Indexed by pager position, so fragments[0] is the draft tab and fragments[1] the history
     * tab; the pager adapter below reads this list directly.
     */
    var fragments: MutableList<TabRecordFragment> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_record_manager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.print_editpice)
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // Initial check for the draft tab, which is the first page. The icon is made visible when
        // getRecordByType(0) is above zero and is never hidden here. isAdded is checked because
        // the coroutine can resume after the fragment is detached, and requireView would then
        // throw.
        launchOnIO {
            val ret = AppDatabase.getInstance().stickerDao().getRecordByType(0)
            if (ret > 0){
                withContext(Dispatchers.Main) {
                    if (isAdded) {
                        requireView().findViewById<ImageView>(R.id.iv_right).visibility = View.VISIBLE
                    }
                }
            }

        }
        requireView().findViewById<ImageView>(R.id.iv_right).setImageResource(R.mipmap.icon_dustbin)
        requireView().findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            if (isClickFast(this@RecordManagerFragment)) return@setOnClickListener

            IOSMsgDialog.init(childFragmentManager)
                .setTitle("")
                .setMessage(resources.getString(R.string.make_sure_delete_tip))
                .setNegativeButton(resources.getString(R.string.cancel), View.OnClickListener { }, Color.RED)
                .setPositiveButton(resources.getString(R.string.confirm), View.OnClickListener {
                    // The type to delete follows the visible page: page 0 clears type 0 (drafts),
                    // and any other page clears type 1 (history).
                    launchOnIO {
                        // Clear the records of the tab currently shown
                        if (requireView().findViewById<ViewPager>(R.id.view_pager).currentItem == 0) {
                            AppDatabase.getInstance().stickerDao().deleteAllRecord(0)
                        } else {
                            AppDatabase.getInstance().stickerDao().deleteAllRecord(1)
                        }
                        ToastUtils.showLong(resources.getString(R.string.delete_success))
                    }
                })
                .setCancelableOutside(false)
                .show()
        }
        // The order fixes the mapping between position and type: index 0 is drafts (type 0) and
        // index 1 is history (type 1). The dustbin handler and onPageSelected rely on this
        // mapping.
        tabs.add(getString(R.string.draft_box))
        tabs.add(getString(R.string.history_record))
        // The adapter is assigned here, before the tab's view is created, because
        // TabRecordFragment reads its lateinit adapter in onViewCreated. A tab restored by the
        // system creates its own there.
        for (i in tabs.indices) {
            val tabTest = TabRecordFragment.newInstance(tabs[i])
            val adapter = RecordAdapter()
            tabTest.adapter = adapter
            fragments.add(tabTest)
        }
        // getCount is fragments.size, so the pager has two pages, and getItem hands out the
        // instances that were built above.
        requireView().findViewById<ViewPager>(R.id.view_pager).adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }
        }
        requireView().findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Recounts the records of the selected page's type. Position 0 queries type 0 and
            // every other position queries type 1. The icon is shown for a count above zero and
            // hidden otherwise, so a history tab with 0 records gives GONE.
            override fun onPageSelected(position: Int) {
                launchOnIO {
                    if (position == 0){
                        val ret = AppDatabase.getInstance().stickerDao().getRecordByType(0)
                        withContext(Dispatchers.Main) {
                            if (ret > 0){
                                requireView().findViewById<ImageView>(R.id.iv_right).visibility = View.VISIBLE
                            }else{
                                requireView().findViewById<ImageView>(R.id.iv_right).visibility = View.GONE
                            }
                        }
                    }else{
                        val ret = AppDatabase.getInstance().stickerDao().getRecordByType(1)
                        withContext(Dispatchers.Main) {
                            if (ret > 0){
                                requireView().findViewById<ImageView>(R.id.iv_right).visibility = View.VISIBLE
                            }else{
                                requireView().findViewById<ImageView>(R.id.iv_right).visibility = View.GONE
                            }
                        }
                    }
                }
            }

        })
        requireView().findViewById<TabLayout>(R.id.tab_layout).tabMode = TabLayout.MODE_FIXED
        requireView().findViewById<TabLayout>(R.id.tab_layout).setSelectedTabIndicatorColor(resources.getColor(R.color.pink))
        // setupWithViewPager creates one tab per pager page. getPageTitle is not overridden, so
        // the tabs get their text only from the custom views in the loop below. That loop must run
        // after this call, because getTabAt returns null before the tabs exist.
        requireView().findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(requireView().findViewById(R.id.view_pager))
        for (x in tabs.indices) {
            val tab = requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(x)
            // Inflated with the TabLayout as parent but not attached (false), so the layout params
            // come from the tab view while customView does the attaching.
            val view = LayoutInflater.from(context).inflate(R.layout.item_tabview_main, requireView().findViewById<TabLayout>(R.id.tab_layout), false) as TextView
            view.text = tabs[x]
            tab?.customView = view
        }
    }

    /**
     * One page of the pager, holding a RecyclerView of records for a single type plus an
     * empty-state layout.
     */
    class TabRecordFragment : Fragment() {

        /**
         * newInstance does not set this field. If it is not assigned before onViewCreated, a new
         * one is created there from the parent fragment.
         */
        internal lateinit var adapter: RecordAdapter

        companion object {
            // Argument key for the tab title
            val TITLE_TAG = "tabTitle"
            /**
             * Only the title is stored in the arguments. The adapter is not part of the arguments,
             * so it does not survive recreation.
             */
            fun newInstance(tabTitle: String): TabRecordFragment {
                val args = Bundle()
                val fragment = TabRecordFragment()
                args.putString(TITLE_TAG, tabTitle)
                fragment.arguments = args
                return fragment
            }
        }
        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fragment_record_tab, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            if (!::adapter.isInitialized) {
                // The cast requires this fragment to be a child of a RecordManagerFragment,
                // because RecordAdapter is an inner class and needs that outer instance.
                adapter = (parentFragment as RecordManagerFragment).RecordAdapter()
            }
            requireView().findViewById<RecyclerView>(R.id.tempList).adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.tempList).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            arguments?.let {
                val stickerDao = AppDatabase.getInstance().stickerDao()
                val tabTitle = it.getString(TITLE_TAG)
                val laveData: LiveData<List<Record>>
                val titTxt: String
                val subTxt: String
                // The title decides the query and the empty-state text. The draft-box title maps
                // to type 0, the history title to type 1, and any other title falls back to
                // drafts.
                if (tabTitle == getString(R.string.draft_box)) {
                    laveData = stickerDao.getRecordAsync(0)
                    titTxt = getString(R.string.draft_empty_tips_big)
                    subTxt = getString(R.string.draft_empty_tips_small)
                } else if (tabTitle == getString(R.string.history_record)) {
                    laveData = stickerDao.getRecordAsync(1)
                    titTxt = getString(R.string.history_empty_tips_big)
                    subTxt = getString(R.string.history_empty_tips_small)
                }else {
                    laveData = stickerDao.getRecordAsync(0)
                    titTxt = getString(R.string.draft_empty_tips_big)
                    subTxt = getString(R.string.draft_empty_tips_small)
                }
                // Observed with the fragment as lifecycle owner. A null or empty list shows the
                // empty layout with the chosen texts and clears the adapter. Otherwise the empty
                // layout is hidden and the list replaces the adapter's data.
                laveData.observe(this@TabRecordFragment, Observer {
                    if (it == null || it.isEmpty()) {
                        // No data
                        requireView().findViewById<LinearLayout>(R.id.nodata_layout).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.nodata_title)?.text = titTxt
                        requireView().findViewById<TextView>(R.id.nodata_message)?.text = subTxt
                        adapter.setNewData(ArrayList())
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.nodata_layout)?.visibility = View.GONE
                        adapter.setNewData(it)
                    }
                })
            }
        }
    }

    companion object {
        /**
         * Extra keys that carry the tapped record's id and type in the result intent.
         */
        const val KEY_RECORD_ID = "record_id"
        const val KEY_RECORD_TYPE = "record_type"
    }

    /**
     * Inner class, so convert can use the enclosing fragment's resources, childFragmentManager,
     * launchOnIO, setResult and finish.
     */
    inner class RecordAdapter : BaseQuickAdapter<Record, BaseViewHolder>(R.layout.item_record) {
        override fun convert(helper: BaseViewHolder, item: Record) {
            helper.setText(R.id.tv_createDate, item.updateTime)
            Log.i("Luban", item.previewPath)
            val imageView = helper.getView<ImageView>(R.id.iv_img)
            // thumbnail(0.1f) loads a copy at a tenth of the size first and shows it until the
            // full preview image arrives.
            Glide.with(imageView)
                .load(item.previewPath)
                .thumbnail(0.1f)
                .into(imageView)
            // Each bind sets new listeners on the recycled views, so every click acts on the
            // record bound at that moment.
            helper.getView<View>(R.id.delete).setOnClickListener {
                val msgTxt: String
                val msgTips: String = resources.getString(R.string.make_sure_delete_tip)
                msgTxt = if (item.type == 1) {
                    resources.getString(R.string.history_delete_tips)
                } else {
                    msgTips
                }
                launchOnIO {
                    IOSMsgDialog.init(childFragmentManager)
                        .setTitle("")
                        .setMessage(ActivityUtils.getTopActivity().getString(R.string.make_sure_delete_tip))
                        .setNegativeButton(resources.getString(R.string.cancel), View.OnClickListener { }, Color.RED)
                        .setPositiveButton(resources.getString(R.string.confirm), View.OnClickListener {
                            launchOnIO {
                                // Deletes only this record. The adapter's data is never changed
                                // here; the list changes only when the observer in
                                // TabRecordFragment delivers new data.
                                AppDatabase.getInstance().stickerDao().deleteRecord(item)
                                ToastUtils.showLong(resources.getString(R.string.drafts_delete_success))
                            }
                        })
                        .setCancelableOutside(false)
                        .show()
                }
            }
            // Tapping the row body selects the record: its id and type go into the intent under
            // the keys above, and the host is then finished.
            helper.getView<View>(R.id.ll_content).setOnClickListener {
                val intent = Intent()
                intent.putExtra(KEY_RECORD_ID, item.id)
                intent.putExtra(KEY_RECORD_TYPE, item.type)
                setResult(Activity.RESULT_OK,intent)
                finish()
            }
        }
    }

}
