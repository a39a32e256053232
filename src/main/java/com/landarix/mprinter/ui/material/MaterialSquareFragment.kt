/*
 * Shows a pager of material channels that are fetched from ApiClient. Each channel gets one
 * ChannelListFragment, and the fragments are wired into a ViewPager with a ColorTrackTabLayout tab
 * bar and a MagicIndicator title strip. The shared mChannels list drives the fragment list, the
 * pager adapter and the navigator's title count, so after a fetch initChannelFragments must run
 * before initAdapter and initIndicator rebuild the views. When offline it shows an error layout,
 * and a connectivity receiver refetches once the network returns while no channels are loaded.
 */
package com.landarix.mprinter.ui.material

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.ChannelBean
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.ui.LazyLoadFragment
import com.landarix.mprinter.ui.material.adapter.ChannelPagerAdapter
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.widget.indicator.MagicIndicator
import com.landarix.mprinter.widget.indicator.ViewPagerHelper
import com.landarix.mprinter.widget.indicator.builder.UIUtil
import com.landarix.mprinter.widget.indicator.builder.commonnavigator.CommonNavigator
import com.landarix.mprinter.widget.indicator.builder.commonnavigator.abs.CommonNavigatorAdapter
import com.landarix.mprinter.widget.indicator.builder.commonnavigator.abs.IPagerIndicator
import com.landarix.mprinter.widget.indicator.builder.commonnavigator.abs.IPagerTitleView
import com.landarix.mprinter.widget.indicator.builder.commonnavigator.indicators.LinePagerIndicator
import com.landarix.mprinter.widget.indicator.builder.commonnavigator.titles.ScaleTransitionPagerTitleView
import com.landarix.mprinter.widget.tablayout.trackview.ColorTrackTabLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MaterialSquareFragment : LazyLoadFragment() {


    /**
     * Kept so onDetach can unregister it; it stays null until registerNetworkReceiver runs.
     */
    private var mNetBroadcastReceiver: BroadcastReceiver? = null//网络广播
    /**
     * Only getMaterialSquareTypeList sets this to false, when it finds no connection. The receiver
     * acts on the false-to-true change, so repeated broadcasts while already online trigger
     * nothing.
     */
    private var isNetworkAvailable = true //当前联网状态

    /**
     * Empty until the first successful fetch replaces it, so the adapter and navigator built at
     * startup have zero pages.
     */
    private var mChannels: ArrayList<ChannelBean> = ArrayList()
    /**
     * Parallel to mChannels by index: entry i is built from mChannels[i].
     */
    private var mChannelFragments: ArrayList<ChannelListFragment> = ArrayList()

    private var magicIndicator: MagicIndicator? = null

    override fun provideContentViewId(): Int = R.layout.fragment_material_square

    /**
     * If rootView is null, magicIndicator stays null and the safe calls in initIndicator skip it.
     */
    override fun initView(rootView: View?) {
        magicIndicator = rootView?.findViewById(R.id.magic_indicator)
        initIndicator()
    }

    /**
     * Builds a fresh navigator on every call. The adapter reads the mChannels property when
     * queried, so calling this after a fetch rebuilds the strip with the new count and titles.
     */
    fun initIndicator() {

        val commonNavigator = CommonNavigator(mActivity)
        commonNavigator.scrollPivotX = 0.8f
        commonNavigator.isEnablePivotScroll = true
        commonNavigator.setBackgroundColor(ContextCompat.getColor(context!!, R.color.pink))
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return mChannels.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val simplePagerTitleView = ScaleTransitionPagerTitleView(context)
                simplePagerTitleView.text = mChannels.get(index).materialGroupName
                simplePagerTitleView.normalColor = Color.BLACK
                simplePagerTitleView.selectedColor = Color.WHITE
                simplePagerTitleView.textSize = 18f
                // The title index equals the page index, because titles and fragments are both
                // built from mChannels in the same order.
                simplePagerTitleView.setOnClickListener { requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = index }
                return simplePagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)

                indicator.startInterpolator = AccelerateInterpolator()
                indicator.endInterpolator = DecelerateInterpolator(1.6f)
                indicator.mode = 1
                indicator.lineHeight = UIUtil.dip2px(context, 2.0)
                indicator.setColors(Color.WHITE)
                return indicator
            }
        }
        magicIndicator?.setBackgroundColor(Color.RED)
        magicIndicator?.navigator = commonNavigator
        // Ties pager scrolling to the indicator. requireView throws if the fragment's view does
        // not exist yet.
        ViewPagerHelper.bind(
            magicIndicator,
            requireView().findViewById<ViewPager>(R.id.viewPager)
        )
    }

    /**
     * Builds the pager from the current, possibly empty, lists; the channel data arrives later
     * through loadData.
     */
    override fun initData() {
        initChannelFragments()
        initAdapter()
        registerNetworkReceiver()
    }
    override fun loadData(){
        getMaterialSquareTypeList()
    }

    override fun initListener() {
        super.initListener()

        // Opens the system settings screen so the user can turn on a connection.
        requireView().findViewById<TextView>(R.id.tv_reconnect).setOnClickListener {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }

        // Retry runs the full fetch path, including the offline check.
        requireView().findViewById<TextView>(R.id.tv_retry).setOnClickListener {
            getMaterialSquareTypeList()
        }
    }

    private fun registerNetworkReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(REGISTER_CONNECTIVITY)
        // Example: a fetch made while offline sets the flag to false. A later broadcast with a
        // connection sets it to true and refetches if mChannels is empty, and a second broadcast
        // does nothing. Going offline is not recorded here.
        mNetBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                if (intent.action == REGISTER_CONNECTIVITY) {
                    val networkAvailable = NetworkUtils.isConnected()
                    if (networkAvailable && !isNetworkAvailable) {
                        isNetworkAvailable = true
                        if (mChannels.size == 0) {
                            getMaterialSquareTypeList()
                        }
                    }
                }
            }
        }
        // Registration needs an attached context; if context is null, nothing is registered.
        context?.registerReceiver(mNetBroadcastReceiver, intentFilter)
    }

    fun initChannelFragments() {
        // A new list, so that with an empty mChannels the result has no fragments.
        mChannelFragments = ArrayList()
        for (channelBean in mChannels) {
            val channelListFragment = ChannelListFragment()
            val bundle = Bundle()
            // Each child receives its group id under the key "channelCode".
            bundle.putString("channelCode", channelBean.materialGroupId)
            channelListFragment.arguments = bundle
            mChannelFragments.add(channelListFragment)
        }
    }

    fun initAdapter() {
        val channelPagerAdapter = ChannelPagerAdapter(
            mChannelFragments, mChannels, childFragmentManager
        )
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = channelPagerAdapter
        // With the limit equal to the channel count, every created page stays alive. With zero
        // channels, ViewPager treats values below 1 as its default.
        requireView().findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = mChannels.size
        // 10 dp on each side, converted through dip2Px; for example, at density 3.0 this gives 30
        // px.
        requireView().findViewById<ColorTrackTabLayout>(R.id.tabLayout).setTabPaddingLeftAndRight(dip2Px(10), dip2Px(10))
        requireView().findViewById<ColorTrackTabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))

        // Posted so it runs after layout, when the tab strip child exists.
        requireView().findViewById<ColorTrackTabLayout>(R.id.tabLayout)
            .post {
                val mTabStrip = requireView().findViewById<ColorTrackTabLayout>(R.id.tabLayout).getChildAt(0) as ViewGroup
                mTabStrip.minimumWidth = mTabStrip.minimumWidth
            }

    }

    private fun getMaterialSquareTypeList() {
        // Does nothing if the fragment has no activity.
        activity?.let {
            // When offline, it marks the flag so the receiver can refetch later, shows the error
            // layout and skips the request.
            if (!NetworkUtils.isConnected()) {
                isNetworkAvailable = false
                showNoNetworkLayout()
                return@let
            }
            ProgressUtils.show(it)
            // The request is awaited inside this block, and every view change switches to
            // Dispatchers.Main.
            launchOnIO {
                try {
                    val result = ApiClient.apiService.getMaterialTypeList().await()
                    // The channels and fragments are replaced before the status check, so the
                    // failure branch's isEmpty test sees the returned data.
                    mChannels = result.data as ArrayList<ChannelBean>
                    initChannelFragments()
                    // On success it hides the empty layout, then rebuilds the adapter before the
                    // navigator so both use the new lists.
                    if (result.status == Result.SUCCESS) {
                        withContext(Dispatchers.Main) {
                            val empty =
                                it.findViewById<RelativeLayout>(R.id.layout_empty)
                            empty.visibility = View.GONE
                            ProgressUtils.dismiss()
                            initAdapter()
                            initIndicator()
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            ProgressUtils.dismiss()
                            // The empty layout appears only when there is nothing to show;
                            // otherwise the user sees only the toast.
                            if (mChannels.isEmpty()) {
                                showEmptyNetworkLayout()
                            }
                            ToastUtils.showShort(result.msg)
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main){
                        ProgressUtils.dismiss()
                        if (mChannels.isEmpty()) {
                            showEmptyNetworkLayout()
                        }
                        ToastUtils.showShort(R.string.network_error)
                    }
                }
            }
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 1.5 gives 15.5,
     * which becomes 15, and at density 2.625 gives 26.75, which becomes 26. It throws when there
     * is no context.
     */
    private fun dip2Px(dip: Int): Int {

        val scale = (context?.resources?.displayMetrics?.density)
            ?: throw NullPointerException()
        return (dip * scale + 0.5f).toInt()
    }

    override fun onDetach() {
        super.onDetach()
        if (mNetBroadcastReceiver != null) {
            // The receiver was registered at runtime, so it is unregistered whenever a context is
            // still available.
            if (context != null) {
                context?.unregisterReceiver(mNetBroadcastReceiver)
                mNetBroadcastReceiver = null
            }
        }
    }


    /**
     * 将sp值转换为px值，保证文字大小不变
     */
    private fun sp2px(context: Context, spValue: Float): Float {
        // The SP unit also scales with the user's font-size setting, not just screen density.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, spValue,
            context.resources.displayMetrics
        )
    }


    /**
     * 没有网络显示
     */
    private fun showNoNetworkLayout() {
        // Runs 10 ms later on the calling thread's looper; requireView inside the block throws if
        // the view is gone by then.
        Handler().postDelayed({
            requireView().findViewById<RelativeLayout>(R.id.layout_empty)?.visibility =
                View.VISIBLE
            requireView().findViewById<ImageView>(R.id.iv_search)
                ?.setImageResource(R.mipmap.network_error)
            requireView().findViewById<TextView>(R.id.tv_reconnect)?.visibility = View.VISIBLE
            // Switches the retry label and the message text to their network-failure strings.
            requireView().findViewById<TextView>(R.id.tv_retry)?.text = resources.getString(R.string.retry_search)
            requireView().findViewById<TextView>(R.id.tv_empty)?.text = resources.getString(R.string.the_network_request_fails)
        }, 10)
    }

    /**
     * 网络请求数据为空显示
     */
    fun showEmptyNetworkLayout() {

        // Reuses the same empty layout as the offline case, but with the empty-result image.
        requireView().findViewById<RelativeLayout>(R.id.layout_empty).visibility = View.VISIBLE

        requireView().findViewById<ImageView>(R.id.iv_search)
            .setImageResource(R.mipmap.bg_empty_result)

        requireView().findViewById<TextView>(R.id.tv_retry).visibility = View.VISIBLE

        // INVISIBLE keeps the message's space in the layout, while the empty-material text is
        // shown on the retry view instead.
        requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.INVISIBLE

        requireView().findViewById<TextView>(R.id.tv_retry).setText(R.string.error_empty_material)

    }


    companion object {
        /**
         * The system broadcast action for connectivity changes; the receiver filters on it and
         * checks it again.
         */
        private const val REGISTER_CONNECTIVITY = "android.net.conn.CONNECTIVITY_CHANGE"
    }
}
