/*
 * Shows a template market screen with a back button, a strip of four tabs tied to a view pager of
 * TabTemplateFragment pages, and a reconnect control. When the view is created it starts a request
 * for template groups. On success it stores them in groupData and posts them on RxBus as a
 * GetTemplateDateEvent. Tab titles and page fragments come from the same list, so their order and
 * count match. initDatas must run before the pager and tab strip are set up, because both read
 * those lists.
 */
package com.landarix.mprinter.ui.print.template.fragment

import android.graphics.Rect
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.blankj.utilcode.util.NetworkUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.api.responder.TemplateGroup
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.encyclopedia.model.GetTemplateDateEvent
import com.landarix.mprinter.utils.RxBus
import kotlinx.android.synthetic.main.fragment_template_bazaar.*

class TemplateBazaarFragment : BaseFragment() {

    // Four or fewer tabs are laid out fixed and more would scroll. With tabCount 4, 4 <= 4 selects
    // MODE_FIXED.
    val MOVABLE_COUNT = 4
    val tabCount=4
    private var titleTv: TextView? = null
    var tabs: MutableList<String>? = mutableListOf()
    // Holds one page per title, at the same index as in tabs, and the pager adapter reads from it
    // directly.
    var fragments: MutableList<TabTemplateFragment>? = mutableListOf()


    // Replaced by the server's list after a successful request and left empty otherwise.
    var groupData: List<TemplateGroup>? = mutableListOf<TemplateGroup>()

    companion object {
        fun newInstance(): TemplateBazaarFragment {
            return TemplateBazaarFragment()
        }
    }


    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.fragment_template_bazaar, container, false)


    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initGroupDatas()
        initView(view)

    }

    private fun initView(view: View) {
        titleTv = view.findViewById(R.id.tv_title_name)
        titleTv!!.setText(R.string.bazaar_title)
        initDatas()
        initViewPager()
        initTabLayout()
        view.findViewById<View>(R.id.ib_title_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        // Connectivity is checked only once here, so losing the network later does not hide the
        // tabs again.
        if (!NetworkUtils.isConnected()){
            tab_layout!!.visibility = View.GONE
            view_pager!!.visibility = View.GONE
        }else{
            tab_layout!!.visibility = View.VISIBLE
            view_pager!!.visibility = View.VISIBLE
        }
        tv_reconnect.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
               // The request is repeated and the tabs shown only when the network is back;
               // otherwise the tap does nothing.
               if (NetworkUtils.isConnected()){
                   initGroupDatas()
                   tab_layout!!.visibility = View.VISIBLE
                   view_pager!!.visibility = View.VISIBLE
               }
            }
        })
    }


    // Serves pages from the fragments list by position through the child fragment manager, so the
    // pages belong to this fragment.
    inner class MyPagerAdapter : FragmentPagerAdapter(childFragmentManager) {

        override fun getItem(position: Int): Fragment {
            return fragments?.get(position)!!
        }

        override fun getCount(): Int {
            return fragments?.size!!
        }
    }


    private fun initTabLayout() {
        tab_layout.setTabMode(if (tabCount <= MOVABLE_COUNT) TabLayout.MODE_FIXED else TabLayout.MODE_SCROLLABLE)
        tab_layout.setSelectedTabIndicatorColor(resources.getColor(R.color.pink))
        // This creates one tab per adapter page, so it needs the adapter from initViewPager. The
        // loop below then gives each tab an inflated TextView with its matching title.
        tab_layout.setupWithViewPager(view_pager)
        for (i in 0 until tabs!!.size) {
            val tabAt = tab_layout.getTabAt(i)
            val inflate = LayoutInflater.from(context).inflate(R.layout.item_tabview_main, tab_layout, false)
            val tv_title = inflate as TextView
            tv_title.text = tabs?.get(i)
            tabAt?.customView = tv_title
        }
    }




    private fun initViewPager() {
        view_pager.adapter = MyPagerAdapter()
    }

    /**
     * 初始化数据
     */
    private fun initDatas() {
        // Titles are appended to the existing list, so each call adds four more tabs and four more
        // pages.
        tabs?.add(getString(R.string.temp_post_it_notes))
        tabs?.add(getString(R.string.temp_todo_list))
        tabs?.add(getString(R.string.temp_frame))
        tabs?.add(getString(R.string.temp_course_list))

        for (i in 0 until tabs!!.size) {
            fragments!!.add(TabTemplateFragment.newInstance(tabs!![i]))
        }
    }

    fun initGroupDatas(){
        // Any exception in the request is caught and dropped, which leaves groupData unchanged and
        // posts no event.
        launchOnIO {
            try {
                // getTemplateGroup
                val groupRes = ApiClient.apiService.getTemplateGroup().await()
                // Any status other than Result.SUCCESS also keeps the old groupData and sends
                // nothing.
                if (groupRes.status == Result.SUCCESS) {
                    groupData = groupRes.data as List<TemplateGroup>
                    //发送获取的模板列表给接收方的指定fragment
                    RxBus.getInstance().post(GetTemplateDateEvent(groupData!!))
                }
            } catch (e: Exception) {
            }

        }
    }

    // Returns the most recently stored list, which is empty until a request succeeds.
    fun getDate(): List<TemplateGroup>? {
        return groupData
    }

    interface OnItemSelected {
        fun onTypeSelected(type: Int)
    }

     // Adds the given space below and to the left of each item, while the top and right offsets
     // stay zero.
     inner class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.bottom = space
            outRect.left = space
        }
    }
}
