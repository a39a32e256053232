/*
 * Shows holiday images in a three-column grid and lets the user open one in a detail screen or
 * save it as a JPEG for printing. A list of HolidayItem travels as a Serializable argument from
 * newInstance to onViewCreated, which fills HolidayAdapter. The adapter binds each cell with Glide
 * and wires the cell's two click handlers. The scroll-to-top button's visibility is set once from
 * whether the list is empty, then updated on every scroll.
 */
package com.landarix.mprinter.ui.holidays

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.HolidayItem
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.utils.ImageUtils
import com.landarix.mprinter.utils.PermissionsUtils
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import kotlinx.android.synthetic.main.fragment_holiday_list.*
import me.iwf.photopicker.utils.PermissionsUtils as PickerPermissionsUtils
import java.util.Arrays

class HolidayListFragment : BaseFragment() {

    private lateinit var holidayAdapter: HolidayAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_holiday_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Converts 16 dp to pixels so the gap stays the same physical size across screen
        // densities.
        holidayList.addItemDecoration(SpacesItemDecoration(ConvertUtils.dp2px(16f)))

        val layoutManager = GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false)
        holidayList.layoutManager = layoutManager

        holidayAdapter = HolidayAdapter()
        holidayList.adapter = holidayAdapter

        // With no arguments bundle the adapter stays empty and the button keeps its layout
        // visibility; the cast relies on newInstance having stored an ArrayList.
        arguments?.let { bundle ->
            val list = bundle.getSerializable(BUNDLE_ARGS_HOLIDAY) as List<HolidayItem>
            if (list.isNotEmpty()) {
                holidayAdapter.setNewData(list)
                set_top_btn.visibility = View.VISIBLE
            } else {
                set_top_btn.visibility = View.GONE
            }
        }

        refreshLayout.setEnableRefresh(false)
        refreshLayout.autoLoadMore()

        // These are static fields, so the new footer text is shared by every ClassicsFooter in the
        // process, not just this screen's.
        ClassicsFooter.REFRESH_FOOTER_LOADING = "正在加载更多数据..."
        ClassicsFooter.REFRESH_FOOTER_FINISH = "客官，已经到底了"

        set_top_btn.setOnClickListener { smoothTop() }

        // Shows the button while content moves down the list (dy > 0) and hides it on any upward
        // or zero scroll, which replaces the visibility set from the arguments.
        holidayList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    set_top_btn.visibility = View.VISIBLE
                } else {
                    set_top_btn.visibility = View.GONE
                }
            }
        })
    }

    private fun smoothTop() {
        // Jumps straight to the first item without animation, despite the caller's name.
        holidayList.scrollToPosition(0)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Shows the settings hint only for request code 3 when the grant check fails; other
        // request codes are ignored.
        if (requestCode == 3 && !PermissionsUtils.verifyPermissions(grantResults)) {
            ToastUtils.showLong("在设置-应用-印先森-权限中开启存储空间权限")
        }
    }

    companion object {
        private const val BUNDLE_ARGS_HOLIDAY = "BUNDLE_ARGS_HOLIDAY"

        /**
         * Takes an ArrayList rather than a List because putSerializable needs a Serializable
         * value.
         */
        fun newInstance(list: ArrayList<HolidayItem>) = HolidayListFragment().apply {
            arguments = Bundle().apply {
                this.putSerializable(BUNDLE_ARGS_HOLIDAY, list)
            }
        }
    }

    inner class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View,
                                    parent: RecyclerView, state: RecyclerView.State) {
            // Only bottom and left offsets are set, so each cell gets space below and to its left
            // but none on its right.
            outRect.bottom = space
            outRect.left = space
        }
    }

    inner class HolidayAdapter
        : BaseQuickAdapter<HolidayItem, BaseViewHolder>(R.layout.item_holiday) {

        override fun convert(helper: BaseViewHolder, item: HolidayItem) {
            val view = helper.getView<ImageView>(R.id.image_view)
            // Caches both the source and the transformed image on disk and rounds the corners by 6
            // pixels.
            val requestOptions = RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(RoundedCorners(6))

            Glide
                    .with(view)
                    .load(item.holidayMaterialUrl)
                    .apply(requestOptions)
                    .into(view)

            view.setOnClickListener {
                // Opens the detail screen only when the storage permission check returns true;
                // otherwise the click does nothing more here.
                if (PickerPermissionsUtils.checkWriteStoragePermission(this@HolidayListFragment)) {
                    startActivity(BackAbleActivity.newIntent(
                            HolidayDetailFragment::class.java,
                            HolidayDetailFragment.newBundle(item.holidayMaterialUrl), true))
                }
            }

            helper.getView<View>(R.id.print_btn).setOnClickListener {
                if (PickerPermissionsUtils.checkWriteStoragePermission(this@HolidayListFragment)) {
                    // Loads the image again as a plain Bitmap without the rounded-corner
                    // transform, tied to the fragment's lifecycle rather than the cell's view.
                    Glide
                            .with(this@HolidayListFragment)
                            .asBitmap()
                            .load(item.holidayMaterialUrl)
                            .into(object : SimpleTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    // Saves the bitmap under a new JPEG file name, then passes a
                                    // one-element list holding that path to printIt.
                                    val filePath = ImageUtils.getJPGSFileName()
                                    ImageUtils.saveToJPEGFile(filePath, false, resource)
                                    printIt(Arrays.asList(filePath))
                                }
                            })
                }
            }
        }
    }
}
