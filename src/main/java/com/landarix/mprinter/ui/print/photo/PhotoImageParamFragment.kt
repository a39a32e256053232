/*
 * Hosts the image-editing panel for the sticker currently selected in the parent editor's drag
 * view, with three pre-inflated pages (filters, brightness/saturation, rotate/crop) shown in a
 * pager. Brightness and saturation run as one GPUImage filter group; each edit writes its value
 * into the selected Sticker.Image and repaints the sticker's ImageView background from
 * originalBitmap through the filters, then rotates it by currentRotation. Every handler first
 * checks isImage(), so nothing happens unless this fragment is visible and the selected MoveLayout
 * is tagged with a Sticker.Image. Cropping goes out to a separate activity, and the returned file
 * path replaces the sticker image. Bus events choose the page or hide the panel.
 */
package com.landarix.mprinter.ui.print.photo

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.blankj.utilcode.util.FragmentUtils
import com.blankj.utilcode.util.ImageUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.draglayout.DragView
import com.landarix.draglayout.MoveLayout
import com.landarix.mprinter.R
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.extensions.getBitmap
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.encyclopedia.model.SelectFragment
import com.landarix.mprinter.ui.print.Sticker.StickerCropFragment
import com.landarix.mprinter.utils.GPUImageFilterTools
import com.landarix.mprinter.utils.RxBus
import com.landarix.mprinter.widget.NoScrollViewPager
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

import io.reactivex.android.schedulers.AndroidSchedulers

import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter

import top.zibin.luban.Luban

class PhotoImageParamFragment : BaseFragment() {

    companion object {
        /**
         * 打开裁剪页面的请求码
         */
        private const val REQUEST_CROP_IMAGE_PATHS = 200
    }

    /**
     * Renders originalBitmap through the brightness-then-saturation group;
     * getBitmapWithFilterApplied is the only place it is read.
     */
    internal lateinit var gpuImage: GPUImage
    /**
     * Source pixels for every repaint; replaced with the cropped image once a crop result is
     * loaded.
     */
    var originalBitmap: Bitmap? = null
    /**
     * Holds the Luban-compressed copy of the sticker image that is written to disk for the crop
     * screen.
     */
    var filterBitmap: Bitmap? = null
    var smallBitmap: Bitmap? = null

    /**
     * Order matters: index 0 must be the brightness filter and index 1 the saturation filter,
     * because the two adjusters are built from those positions.
     */
    internal lateinit var defaultFilterList: List<GPUImageFilter>

    private lateinit var brightnessFilterAdjuster: GPUImageFilterTools.FilterAdjuster
    private lateinit var saturationFilterAdjuster: GPUImageFilterTools.FilterAdjuster
    /**
     * Degrees applied after filtering; the rotate button keeps it to 0, 90, 180 or 270.
     */
    var currentRotation = 0

    /*
        View
     */
    private val adjustView by lazy {
        LayoutInflater.from(context).inflate(R.layout.fragment_image_adjust, null)
    }
    private val editerView by lazy {
        LayoutInflater.from(context).inflate(R.layout.fragment_image_editer, null)
    }
    internal val filterView by lazy {
        LayoutInflater.from(context).inflate(R.layout.fragment_image_filter, null)
    }
    /**
     * One entry per name in the filter string array, with the array index as its id.
     */
    val filterList = ArrayList<FilterItem>()

    /**
     * Page order is filter, adjust, editer, so pages 0, 1 and 2 match the indexes used by
     * receiveEvevt.
     */
    private val viewList: ArrayList<View> = ArrayList()
    private var isImage: Boolean = false
    private var position: Int = 0

    /**
     * GPUImage and both adjusters are created here, before onViewCreated installs any listener
     * that uses them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        gpuImage = GPUImage(context)
        defaultFilterList = listOf(
                GPUImageBrightnessFilter(),
                GPUImageSaturationFilter()
        )
        gpuImage.setFilter(GPUImageFilterGroup(defaultFilterList))
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE)
        brightnessFilterAdjuster = GPUImageFilterTools.FilterAdjuster(defaultFilterList[0])
        saturationFilterAdjuster = GPUImageFilterTools.FilterAdjuster(defaultFilterList[1])
        return inflater.inflate(R.layout.fragment_photoimage_param, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewList.add(filterView)
        viewList.add(adjustView)
        viewList.add(editerView)
        receiveEvevt()
        //init fliters
        val filterArray: Array<out String> = resources.getStringArray(R.array.fliterArray)
        filterList.clear()
        filterArray.indices.forEach {
            filterList.add(FilterItem(it, filterArray[it]))
        }

        //init view
        val pager: NoScrollViewPager = requireView().findViewById(R.id.viewpager)
        // Serves the same three view instances every time, so the page object is the view itself
        // and identity comparison is enough.
        pager.adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view == `object`
            }

            override fun getCount(): Int {
                return viewList.size
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(viewList[position])
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                container.addView(viewList[position])
                return viewList[position]
            }
        }
        val viewpager = requireView().findViewById<NoScrollViewPager>(R.id.viewpager)
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // Hides the panel when a non-image sticker is selected while it is showing.
        getDragView().setOnMoveLayoutSelectedListener {
            if (isVisible && getCurrentMoveLayout().tag !is Sticker.Image) {
                FragmentUtils.hide(this@PhotoImageParamFragment)
            }
        }
        // Removes every fragment from this fragment manager and then asks the parent to restore
        // its close button.
        requireView().findViewById<ImageView>(R.id.iv_confirm).setOnClickListener {
            FragmentUtils.removeAll(fragmentManager!!)
            closeButton()
        }
        initView()
        // Reloads the slider values and rotation from whichever sticker is selected next.
        getDragView().setOnMoveLayoutSelectedListener {
            initParam()
        }
        // Opens on the page index held by the parent editor.
        pager.currentItem = getPosition()
    }

    /**
     * Builds the images and pages on an IO coroutine instead of the main thread.
     */
    private fun initView() {
        launchOnIO {
                    initImageAndViews()
        }
    }

    /**
     * Syncs the sliders and rotation with the selected sticker's stored values. The sliders are
     * disabled while their progress is set, so onSeeking skips writing those values back into the
     * sticker and skips a repaint; they are enabled again afterwards.
     */
    private fun initParam() {
        if (isImage()) {
            val imageParam = getImageParam()
            launchOnIO {
                loadImageParam(imageParam)
            }
            adjustView.findViewById<IndicatorSeekBar>(R.id.bsb_light).isEnabled = false
            adjustView.findViewById<IndicatorSeekBar>(R.id.bsb_contrast).isEnabled = false
            adjustView.findViewById<IndicatorSeekBar>(R.id.bsb_light).setProgress(imageParam.brightness)
            adjustView.findViewById<IndicatorSeekBar>(R.id.bsb_contrast).setProgress(imageParam.saturation)
            adjustView.findViewById<IndicatorSeekBar>(R.id.bsb_light).isEnabled = true
            adjustView.findViewById<IndicatorSeekBar>(R.id.bsb_contrast).isEnabled = true
            currentRotation = imageParam.imgRotation
        }
    }

    internal fun initFilterView() {
        // Filter thumbnails scroll horizontally; data is given to the adapter only while the
        // fragment is still attached.
        filterView.findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val filterAdapter = FilterAdapter(this, R.layout.item_photo_filter)
        if (!isDetached) {
            filterAdapter.setNewData(filterList)
        }
        filterView.findViewById<RecyclerView>(R.id.recyclerview).adapter = filterAdapter
    }

    internal fun initAdjustView() {
        // One listener serves both sliders and tells them apart by view id. A change updates the
        // GPU filter through its adjuster and stores the progress on the sticker, so initParam can
        // restore it later.
        val seekChangeListener = object : OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams) {
                if (isImage()) {
                    val image = getImageParam()
                    val view = getImageView()
                    when (seekParams.seekBar.id) {
                        R.id.bsb_contrast -> {
                            if (adjustView.findViewById<IndicatorSeekBar>(R.id.bsb_contrast).isEnabled) {
                                saturationFilterAdjuster.adjust(seekParams.progress)
                                image.saturation = seekParams.progress
                            }
                        }
                        R.id.bsb_light -> {
                            if (adjustView.findViewById<IndicatorSeekBar>(R.id.bsb_light).isEnabled) {
                                brightnessFilterAdjuster.adjust(seekParams.progress)
                                image.brightness = seekParams.progress
                            }
                        }
                    }
                    // Repaints only when a slider is enabled, so programmatic setProgress calls
                    // from initParam do not rebuild the bitmap.
                    if (adjustView.findViewById<IndicatorSeekBar>(R.id.bsb_contrast).isEnabled || adjustView.findViewById<IndicatorSeekBar>(R.id.bsb_light).isEnabled) {
                        view.background = ImageUtils.bitmap2Drawable(getBitmapWithFilterApplied())
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {

            }
        }
        adjustView.findViewById<IndicatorSeekBar>(R.id.bsb_light).setOnSeekChangeListener(seekChangeListener)
        adjustView.findViewById<IndicatorSeekBar>(R.id.bsb_contrast).setOnSeekChangeListener(seekChangeListener)
    }

    internal fun initEditerView() {
        // Turns the sticker a further 90 degrees and swaps its frame's width and height around the
        // same center.
        editerView.findViewById<RelativeLayout>(R.id.iv_rotate).setOnClickListener({
            if (isImage()) {
                val image = getImageParam()
                val view = getImageView()
                val layout = getCurrentMoveLayout()
                // From 270 the step gives 360, which is over 270 and is reset to 0, so the value
                // cycles 0, 90, 180, 270.
                currentRotation += 90
                if (currentRotation > 270) {
                    currentRotation = 0
                }
                val bitmap = getBitmapWithFilterApplied()
                // keep the center in place and swap width and height
                val param = layout.layoutParams as ViewGroup.MarginLayoutParams
                val x = param.leftMargin + layout.width / 2
                val y = param.topMargin + layout.height / 2
                param.topMargin = y - layout.width / 2
                param.leftMargin = x - layout.height / 2
                param.width = layout.height
                param.height = layout.width
                layout.layoutParams = param
                view.background = ImageUtils.bitmap2Drawable(bitmap)
                image.imgRotation = currentRotation
                // Rebinds the filter list after the rotation changes.
                filterView.findViewById<RecyclerView>(R.id.recyclerview).adapter!!.notifyDataSetChanged()
            }
        })
        // Compresses the sticker image, saves it as a JPEG, and opens the crop screen with that
        // path and the current rotation.
        editerView.findViewById<ImageView>(R.id.iv_cut).setOnClickListener({
            if (isImage()) {
                filterBitmap = Luban.with(this@PhotoImageParamFragment.context!!).getBitmap(getImageParam().imgPath)
                val cropImgFilePath = com.landarix.mprinter.utils.ImageUtils.getJPGSFileName()
                com.landarix.mprinter.utils.ImageUtils.saveToJPEGFile(cropImgFilePath, false, filterBitmap)
                val bundle = StickerCropFragment.newBundle(cropImgFilePath, currentRotation)
                val intent = BackAbleActivity.newIntent(StickerCropFragment::class.java, bundle)
                startActivityForResult(intent, REQUEST_CROP_IMAGE_PATHS)
            }
        })

    }

    /**
     * Only a successful result that carries data is used; its crop path replaces the sticker
     * image.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (data != null) {
                val cropImagePath = data.getStringExtra(StickerCropFragment.KEY_CROP_IMAGE_PATH)
                loadCropImage(cropImagePath)
            }
        }
    }

    /**
     * Points the sticker at the cropped file and clears its rotation before reloading pixels.
     */
    private fun loadCropImage(path: String) {
        if (isImage()) {
            val layout = getCurrentMoveLayout()
            val param = getImageParam()
            val view = getImageView()
            param.imgPath = path
            // The crop screen has already turned the picture by currentRotation.
            currentRotation = 0
            param.imgRotation = 0
            // Glide's submit().get() blocks until the bitmap is decoded, so it runs on IO and the
            // repaint is posted back to the view's thread.
            launchOnIO({
                originalBitmap = Glide.with(this@PhotoImageParamFragment)
                        .asBitmap()
                        .load(path)
                        .submit()
                        .get()
                view.post {
                    updateCropImage(view, layout, getBitmapWithFilterApplied())
                }
            })
        }
    }


    /**
     * With no selection, a fresh MoveLayout is returned; its tag is not a Sticker.Image, so
     * isImage() is false.
     */
    private fun getCurrentMoveLayout(): MoveLayout {
        return getDragView().currentMoveLayout ?: MoveLayout(context)
    }

    private fun getDragView(): DragView {
        // Assumes the parent fragment is a PhotoEditerFragment; any other parent fails the cast.
        return (parentFragment as PhotoEditerFragment).requireView().findViewById(R.id.drag_view)
    }

    /**
     * Guard for every edit handler; getImageParam and getImageView cast without checking and
     * depend on it.
     */
    internal fun isImage(): Boolean {
        return isVisible && getCurrentMoveLayout().tag is Sticker.Image
    }

    internal fun getImageParam(): Sticker.Image {
        return getCurrentMoveLayout().tag as Sticker.Image
    }

    internal fun getImageView(): ImageView {
        return getCurrentMoveLayout().contentView as ImageView
    }

    /**
     * Filters first, then rotates about the bitmap's center; with currentRotation 0 the result is
     * just the filtered image.
     */
    internal fun getBitmapWithFilterApplied(): Bitmap {
        val bitmap = gpuImage.getBitmapWithFilterApplied(originalBitmap)
        return ImageUtils.rotate(bitmap, currentRotation, bitmap.width / 2f, bitmap.height / 2f)
    }

    /**
     * Bus values 0 to 2 pick the matching page, 3 hides this panel, and any other value is
     * ignored.
     */
    private fun receiveEvevt() {
        RxBus.getInstance().toObservable(this, SelectFragment::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    when (it.date) {
                        0 -> {
                            requireView().findViewById<NoScrollViewPager>(R.id.viewpager).currentItem = 0
                        }
                        1 -> {
                            requireView().findViewById<NoScrollViewPager>(R.id.viewpager).currentItem = 1
                        }
                        2 -> {
                            requireView().findViewById<NoScrollViewPager>(R.id.viewpager).currentItem = 2
                        }
                        3 -> {
                            FragmentUtils.hide(this@PhotoImageParamFragment)
                        }
                        else -> {
                        }
                    }
                }
                .subscribe()
    }

    /**
     * A filter entry in the thumbnail list; selected starts false.
     */
    data class FilterItem(var id: Int,
                          var title: String,
                          var selected: Boolean = false)

    /**
     * The starting page comes from the parent editor.
     */
    private fun getPosition(): Int {
        return (parentFragment as PhotoEditerFragment).position
    }

    private fun closeButton() {
        (parentFragment as PhotoEditerFragment).closeButton()
    }
}
