/*
 * Edits the image sticker currently selected in the parent StickerFragment's drag view through
 * three paged panels: preset filters, brightness and saturation sliders, and rotate and crop
 * actions. One shared GPUImage holds a filter group built from the brightness and saturation
 * filters, plus a preset filter once one is picked. Each edit renders originalBitmap through that
 * group, rotates the result by currentRotation and sets it as the background of the sticker's
 * ImageView. Each edit also writes its setting back into the sticker's Sticker.Image tag. Bitmaps
 * are decoded inside launchOnIO blocks and views are updated after switching to Dispatchers.Main.
 * Selecting another sticker reloads these settings through initParam, and a finished crop swaps in
 * the cropped file and resets rotation and the preset filter.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.FragmentUtils
import com.blankj.utilcode.util.ImageUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.draglayout.DragView
import com.landarix.draglayout.MoveLayout
import com.landarix.mprinter.R
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.extensions.getBitmap
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.utils.GPUImageFilterTools
import com.landarix.mprinter.utils.GPUImageUtil
import com.landarix.mprinter.utils.ProgressUtils
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter
import kotlinx.android.synthetic.main.fragment_image_adjust.view.*
import kotlinx.android.synthetic.main.fragment_image_editer.view.*
import kotlinx.android.synthetic.main.fragment_image_filter.view.*
import kotlinx.android.synthetic.main.fragment_image_param.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.zibin.luban.Luban

class ImageParamFragment : BaseFragment() {

    /**
     * Pages are inflated lazily with no parent so the pager adapter can add and remove them
     * itself.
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
     * One entry per name in R.array.fliterArray, with the array index as id; that id is what
     * GPUImageUtil.getFilter and Sticker.Image.filterFlag use.
     */
    internal val filterList = ArrayList<FilterItem>()

    /**
     * Page order must match radioButtonList (filter, adjust, editer), because pager position and
     * radio button are mapped to each other by index.
     */
    private val viewList: ArrayList<View> = ArrayList()

    private val radioButtonList = arrayListOf(R.id.rb_filter, R.id.rb_adjust, R.id.rb_editer)

    private var isImage = false

    private lateinit var gpuImage: GPUImage

    /**
     * Brightness filter at index 0 and saturation at index 1; the two adjusters below are bound to
     * these exact instances, so every group built from this list keeps them live.
     */
    private lateinit var defaultFilterList: List<GPUImageFilter>

    private lateinit var brightnessFilterAdjuster: GPUImageFilterTools.FilterAdjuster

    private lateinit var saturationFilterAdjuster: GPUImageFilterTools.FilterAdjuster

    /**
     * Full-size decoded source; every render in bitmapWithFilterApplied starts from it, so it must
     * be loaded before any edit handler runs.
     */
    internal var originalBitmap: Bitmap? = null

    /**
     * Small thumbnail used only for the filter preview rows; convert dereferences it with !!, so
     * the list must not bind before it is set.
     */
    private var smallBitmap: Bitmap? = null

    /**
     * Bitmap saved to JPEG when cropping; after a preset tap it holds only that preset applied to
     * originalBitmap, without brightness, saturation or rotation.
     */
    internal var filterBitmap: Bitmap? = null

    /**
     * Degrees, cycling 0, 90, 180, 270 through the rotate button.
     */
    internal var currentRotation = 0

    /**
     * Builds the GPUImage and its filter group before the view exists, so the adjusters are ready
     * before initParam or the slider listener can call them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        gpuImage = GPUImage(context)
        defaultFilterList = listOf(
            GPUImageBrightnessFilter(),
            GPUImageSaturationFilter()
        )
        gpuImage.setFilter(GPUImageFilterGroup(defaultFilterList))
        // CENTER_INSIDE keeps the whole image inside the output instead of cropping it.
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE)
        brightnessFilterAdjuster = GPUImageFilterTools.FilterAdjuster(defaultFilterList[0])
        saturationFilterAdjuster = GPUImageFilterTools.FilterAdjuster(defaultFilterList[1])
        return inflater.inflate(R.layout.fragment_image_param, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewList.add(filterView)
        viewList.add(adjustView)
        viewList.add(editerView)
        // The filter list is rebuilt from resources each time, so ids stay equal to array
        // positions.
        val fliterArray = resources.getStringArray(R.array.fliterArray)
        filterList.clear()
        for ((index, item) in fliterArray.withIndex()) {
            filterList.add(FilterItem(index, item))
        }
        // The adapter reuses the same three views: instantiateItem adds the view for a position
        // and returns it as the key, and destroyItem removes it again.
        viewpager.adapter = object : PagerAdapter() {
            override fun isViewFromObject(p0: View, p1: Any) = p0 == p1

            override fun getCount() = viewList.size

            override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
                container.removeView(viewList[position])
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                container.addView(viewList[position])
                return viewList[position]
            }
        }
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Keeps the radio group in step when the user swipes between pages.
                radio_group.check(radioButtonList[position])
            }

            override fun onPageScrollStateChanged(p0: Int) {
            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
            }
        })
        radio_group.setOnCheckedChangeListener { _, id ->
            viewpager.currentItem = radioButtonList.indexOf(id)
        }
        dragView.setOnMoveLayoutSelectedListener {
            // Hide this panel when a non-image sticker gets selected
            if (isVisible && currentMoveLayout.tag !is Sticker.Image) {
                FragmentUtils.hide(this@ImageParamFragment)
            }
        }
        iv_confirm.setOnClickListener {
            // Confirm removes every fragment from this fragment manager, then tells the parent to
            // clear its checked state.
            FragmentUtils.removeAll(fragmentManager!!)
            (parentFragment as StickerFragment).clearCheck()
        }
        rb_filter.isEnabled = false
        rb_filter.isChecked = true
        rb_filter.isEnabled = true
        // Starts the first load for the sticker that is selected when the panel opens.
        initView()
        // On each selection the panel hides for non-image stickers and then calls initParam, which
        // does nothing unless isImage() is true.
        dragView.setOnMoveLayoutSelectedListener {
            // Hide this panel when a non-image sticker gets selected
            if (isVisible && currentMoveLayout.tag !is Sticker.Image) {
                FragmentUtils.hide(this@ImageParamFragment)
            }
            initParam()
        }
    }

    /**
     * Requires the selected sticker to be an image, since imageParam casts its tag; all three
     * panels are wired only after the bitmaps exist, because the filter rows need smallBitmap.
     */
    private fun initView() {
        launchOnIO {
            originalBitmap = Luban.with(context!!)
                .getBitmap(imageParam.imgPath)
            filterBitmap = originalBitmap
            smallBitmap = ImageUtils.scale(originalBitmap, 200, 200)
            currentRotation = imageParam.imgRotation
            withContext(Dispatchers.Main) {
                initFilterView()
                initAdjustView()
                initEditerView()
            }
        }
    }


    /**
     * Restores the panels from the selected sticker's saved settings; the slider part runs at
     * once, while the bitmap reload and preset restore finish later on Main.
     */
    private fun initParam() {
        if (isImage()) {
            val metaInfo = imageParam
            launchOnIO {
                // Skips the reload when the fragment is no longer attached, since context!! would
                // fail.
                if (!isAdded) return@launchOnIO
                try {
                    originalBitmap = Luban.with(context!!)
                        .getBitmap(imageParam.imgPath)
                    filterBitmap = originalBitmap
                    smallBitmap = ImageUtils.scale(originalBitmap, 200, 200)
                    withContext(Dispatchers.Main) {
                        // A saved flag outside the list leaves the selection and the group
                        // unchanged; for example with 5 names, only flags 0 to 4 are restored.
                        if (metaInfo.filterFlag < filterList.size) {
                            filterList.forEach {
                                it.selected = false
                            }
                            filterList[metaInfo.filterFlag].selected = true
                            (filterView.recyclerview.adapter as BaseQuickAdapter<FilterItem, BaseViewHolder>).notifyDataSetChanged()
                            // This local list shadows the field; the new group is brightness,
                            // saturation and the saved preset, so the adjusters still reach
                            // filters inside the active group.
                            val filterList = ArrayList<GPUImageFilter>()
                            filterList.addAll(defaultFilterList)
                            filterList.add(GPUImageUtil.getFilter(metaInfo.filterFlag))
                            gpuImage.setFilter(GPUImageFilterGroup(filterList))
                        }
                    }
                } catch (e: Exception) {
                }
            }

            // Disabling both bars first makes onSeeking skip metadata writes and the redraw while
            // the saved values are pushed in; the adjusters are then set directly.
            adjustView.bsb_light.isEnabled = false
            adjustView.bsb_contrast.isEnabled = false
            adjustView.bsb_light.setProgress(metaInfo.brightness.toFloat())
            adjustView.bsb_contrast.setProgress(metaInfo.saturation.toFloat())
            brightnessFilterAdjuster.adjust(metaInfo.brightness)
            saturationFilterAdjuster.adjust(metaInfo.saturation)
            adjustView.bsb_light.isEnabled = true
            adjustView.bsb_contrast.isEnabled = true
            currentRotation = metaInfo.imgRotation
        }
    }

    /**
     * Builds the horizontal preset list; each row renders its own preview from the rotated
     * thumbnail.
     */
    private fun initFilterView() {
        filterView.recyclerview.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val adapter = object : BaseQuickAdapter<FilterItem, BaseViewHolder>(R.layout.item_image_filter) {
            override fun convert(helper: BaseViewHolder, item: FilterItem) {
                val position = helper.layoutPosition
                helper.setText(R.id.tv_name, item.title)
                // Each row has its own GPUImage holding only that row's preset, so previews show
                // presets without brightness or saturation but with the current rotation.
                val gpuImage = GPUImage(mContext)
                gpuImage.setImage(
                    ImageUtils.rotate(
                        smallBitmap!!,
                        currentRotation,
                        smallBitmap!!.width / 2f,
                        smallBitmap!!.height / 2f
                    )
                )
                val gpuImageFilter = GPUImageUtil.getFilter(item.id)
                gpuImage.setFilter(gpuImageFilter)
                helper.getView<ImageView>(R.id.iv_filtered).run {
                    // Gives each preview a 20dp right margin to space the horizontal row.
                    layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                        rightMargin = ConvertUtils.dp2px(20f)
                    }
                    setImageBitmap(gpuImage.bitmapWithFilterApplied)
                    // A tap marks this item as selected, stores its id as the sticker's
                    // filterFlag, rebuilds the main group with this preset and redraws the
                    // sticker.
                    setOnClickListener {
                        ProgressUtils.show(this@ImageParamFragment.context!!)
                        if (isImage()) {
                            val metaInfo = imageParam
                            val imageView = imageView
                            filterList.forEach {
                                it.selected = false
                            }
                            item.selected = true
                            metaInfo.filterFlag = item.id
                            val filterList = ArrayList<GPUImageFilter>()
                            filterList.addAll(defaultFilterList)
                            filterList.add(GPUImageUtil.getFilter(item.id))
                            this@ImageParamFragment.gpuImage.setFilter(GPUImageFilterGroup(filterList))
                            // This resolves to the fragment's property, so the sticker shows the
                            // full group with rotation, unlike the row preview.
                            val bitmapWithFilterApplied = bitmapWithFilterApplied
                            imageView.background = ImageUtils.bitmap2Drawable(bitmapWithFilterApplied)
                            // Kept so the crop action saves the currently filtered image; the crop
                            // screen turns it by the current rotation.
                            this@ImageParamFragment.filterBitmap = gpuImage.getBitmapWithFilterApplied(originalBitmap)
                            // Rebinds all rows, which also re-renders their previews from the
                            // thumbnail.
                            notifyDataSetChanged()
                        }
                        ProgressUtils.dismiss()
                    }
                }
            }
        }.also {
            if (isDetached) return@also
            it.setNewData(filterList)
        }
        filterView.recyclerview.adapter = adapter
    }

    private fun initAdjustView() {
        // One listener serves both bars and tells them apart by view id; the contrast bar drives
        // the saturation filter.
        val listener = object : OnSeekChangeListener {
            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {
            }

            override fun onSeeking(seekParams: SeekParams) {
                if (isImage()) {
                    val metaInfo = imageParam
                    val imageView = imageView
                    when (seekParams.seekBar.id) {
                        R.id.bsb_contrast -> {
                            if (adjustView.bsb_contrast.isEnabled) {
                                saturationFilterAdjuster.adjust(seekParams.progress)
                                metaInfo.saturation = seekParams.progress
                            }
                        }
                        R.id.bsb_light -> {
                            if (adjustView.bsb_light.isEnabled) {
                                brightnessFilterAdjuster.adjust(seekParams.progress)
                                metaInfo.brightness = seekParams.progress
                            }
                        }
                    }
                    // Both bars disabled means initParam is setting values, so no redraw happens.
                    if (!adjustView.bsb_contrast.isEnabled && !adjustView.bsb_light.isEnabled) return
                    val bitmapWithFilterApplied = bitmapWithFilterApplied
                    imageView.background = ImageUtils.bitmap2Drawable(bitmapWithFilterApplied)
                }
            }
        }
        adjustView.bsb_light.setOnSeekChangeListener(listener)
        adjustView.bsb_contrast.setOnSeekChangeListener(listener)
    }

    private fun initEditerView() {
        // Each tap adds 90 degrees and wraps past 270 back to 0, then resizes the layout and
        // redraws.
        editerView.iv_rotate.setOnClickListener {
            if (isImage()) {
                val metaInfo = imageParam
                val imageView = imageView
                val moveLayout = currentMoveLayout
                currentRotation += 90
                if (currentRotation > 270) currentRotation = 0
                // Rendered after currentRotation changes, so the bitmap already shows the new
                // angle.
                val bitmapWithFilterApplied = bitmapWithFilterApplied
                // Swap width and height while keeping the layout's center in place
                moveLayout.run {
                    val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
                    // Worked example: margins left 100, top 50 with size 200x100 give center (200,
                    // 100); new left 200-50=150, top 100-100=0, size 100x200, so the center stays
                    // at (200, 100).
                    val centerX = layoutParams.leftMargin + width / 2
                    val centerY = layoutParams.topMargin + height / 2
                    layoutParams.leftMargin = centerX - height / 2
                    layoutParams.topMargin = centerY - width / 2
                    layoutParams.width = height
                    layoutParams.height = width
                    setLayoutParams(layoutParams)
                }
                imageView.background = ImageUtils.bitmap2Drawable(bitmapWithFilterApplied)
                metaInfo.imgRotation = currentRotation
                // Preview rows rotate their thumbnails by currentRotation, so they are rebound
                // after every turn.
                filterView.recyclerview.adapter!!.notifyDataSetChanged()
            }
        }
        // Saves filterBitmap to a new JPEG and opens the crop screen with that path and the
        // current rotation; the result comes back through onActivityResult.
        editerView.iv_cut.setOnClickListener {
            if (isImage()) {
                val imagePath = com.landarix.mprinter.utils.ImageUtils.getJPGSFileName()
                com.landarix.mprinter.utils.ImageUtils.saveToJPEGFile(imagePath, false, filterBitmap)
                startActivityForResult(
                    BackAbleActivity.newIntent(
                        StickerCropFragment::class.java,
                        StickerCropFragment.newBundle(imagePath, currentRotation)
                    ), REQUEST_CROP_IMAGE_PATHS
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result that carries data is handled; the request code is not checked.
        if (resultCode == Activity.RESULT_OK && data != null) {
            val cropPath = data.getStringExtra(StickerCropFragment.KEY_CROP_IMAGE_PATH)
            loadCropImage(cropPath)
        }
    }

    /**
     * Replaces the sticker's image with the cropped file, clears the preset from the main group
     * and resizes the layout to the new bitmap.
     */
    private fun loadCropImage(cropPath: String) {
        if (isImage()) {
            val currentMoveLayout = currentMoveLayout
            val metaInfo = imageParam
            val imageView = imageView
            // The sticker now points at the cropped file, so later reloads in initParam read the
            // cropped image; the crop screen has turned it already.
            metaInfo.imgPath = cropPath
            metaInfo.imgRotation = 0
            launchOnIO {
                originalBitmap = Luban.with(activity)
                    .getBitmap(cropPath)
                filterBitmap = originalBitmap
                // The new thumbnail here is 250x250, while the other load paths use 200x200.
                smallBitmap = ImageUtils.scale(originalBitmap, 250, 250)
                // Only brightness and saturation stay in the group; the adjusters still point at
                // these instances, so slider values keep applying.
                gpuImage.setFilter(GPUImageFilterGroup(defaultFilterList))
                currentRotation = 0
                val bitmapWithFilterApplied = bitmapWithFilterApplied
                withContext(Dispatchers.Main) {
                    imageView.background = ImageUtils.bitmap2Drawable(bitmapWithFilterApplied)
                    // Resize the layout to the cropped bitmap, keeping its horizontal center
                    currentMoveLayout.run {
                        val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
                        val centerX = layoutParams.leftMargin + width / 2
                        // Layout size is bitmap size plus 22dp; for example a 300x200 bitmap at 2x
                        // density becomes 344x244, and with left 100 and old width 400 the center
                        // 300 gives a new left of 128.
                        val width = bitmapWithFilterApplied.width + ConvertUtils.dp2px(22f)
                        val height = bitmapWithFilterApplied.height + ConvertUtils.dp2px(22f)
                        layoutParams.leftMargin = centerX - width / 2
                        // Top margin is kept, so a height change grows or shrinks the layout
                        // downward.
                        layoutParams.topMargin = layoutParams.topMargin
                        layoutParams.width = width
                        layoutParams.height = height
                        setLayoutParams(layoutParams)
                    }
                    filterView.recyclerview.adapter?.notifyDataSetChanged()
                }
            }


        }

    }


    /**
     * Falls back to a new MoveLayout when nothing is selected, so callers always get a layout;
     * isImage() checks its tag before imageParam or imageView are used.
     */
    private val currentMoveLayout: MoveLayout
        get() = dragView.currentMoveLayout ?: MoveLayout(context)

    /**
     * Looked up on each access in the parent's view; this requires the parent to be a
     * StickerFragment whose view has been created.
     */
    private val dragView: DragView
        get() = (parentFragment as StickerFragment).view!!.findViewById(R.id.drag_view)


    /**
     * Both conditions must hold before imageParam or imageView are touched, since both casts throw
     * on other stickers.
     */
    internal fun isImage(): Boolean {
        return isVisible && currentMoveLayout.tag is Sticker.Image
    }

    internal val imageParam: Sticker.Image
        get() = currentMoveLayout.tag as Sticker.Image

    internal val imageView: ImageView
        get() = currentMoveLayout.contentView as ImageView

    /**
     * Renders originalBitmap through the main group and rotates it about its center; a 90 or 270
     * degree turn swaps the result's width and height.
     */
    internal val bitmapWithFilterApplied: Bitmap
        get() {
            val result = gpuImage.getBitmapWithFilterApplied(originalBitmap)
            return ImageUtils.rotate(result, currentRotation, result.width / 2f, result.height / 2f)
        }

    /**
     * id indexes the filter resource array, and selected is set by taps and by initParam.
     */
    data class FilterItem(
        var id: Int,
        var title: String,
        var selected: Boolean = false
    )

    companion object {
        /**
         * Request code passed when the crop screen is started.
         */
        private const val REQUEST_CROP_IMAGE_PATHS = 200
    }

}
