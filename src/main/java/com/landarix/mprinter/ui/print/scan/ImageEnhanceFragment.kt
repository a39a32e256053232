/*
 * Shows a scanned photo after text enhancement inside a doodle canvas, where the user can erase
 * marks and change brightness before passing the result on to question details or to printing.
 * onViewCreated reads the bundle built by newBundle and decodes and enhances the image off the
 * main thread. Back on the main thread it builds the DoodleView with initDoodleView and only then
 * wires the controls with initView. srcBitmap keeps the unenhanced source so the brightness slider
 * can rerun enhancement from it, while mDoodleView holds the edited result that the next button
 * saves. A one-time tour guide highlights the eraser button until its overlay is clicked.
 */
package com.landarix.mprinter.ui.print.scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar

import cn.hzw.doodle.DoodleColor
import cn.hzw.doodle.DoodleOnTouchGestureListener
import cn.hzw.doodle.DoodleParams
import cn.hzw.doodle.DoodlePen
import cn.hzw.doodle.DoodleShape
import cn.hzw.doodle.DoodleTouchDetector
import cn.hzw.doodle.DoodleView
import cn.hzw.doodle.IDoodleListener
import cn.hzw.doodle.core.IDoodle
import cn.hzw.doodle.core.IDoodleColor
import cn.hzw.doodle.core.IDoodleItemListener
import cn.hzw.doodle.core.IDoodlePen
import cn.hzw.doodle.core.IDoodleSelectableItem

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.extensions.sendEventToMob
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.utils.DimenUtil
import com.landarix.mprinter.utils.ImageUtils
import com.landarix.mprinter.widget.ToggleRadioButton
import com.landarix.mprinter.widget.VerticalSeekBar
import com.landarix.qyapi.QYAPI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tourguide.tourguide.Overlay
import tourguide.tourguide.TourGuide

class ImageEnhanceFragment : BaseFragment() {

    /**
     * Assigned only in onViewCreated and only when arguments exist; because it is lateinit,
     * reading it before that throws.
     */
    private lateinit var originalImagePath: String
    private lateinit var originalImageUrl: String
    /**
     * Decoded source that is never enhanced in place; every brightness change runs enhancement on
     * this bitmap again rather than on the current doodle bitmap, and onDestroy recycles it.
     */
    private var srcBitmap: Bitmap? = null

    /**
     * Set only by initDoodleView, so any path that reaches this field before that call, or without
     * it, throws on access.
     */
    private lateinit var mDoodleView: DoodleView         // 涂鸦画板

    private lateinit var mTouchGestureListener: DoodleOnTouchGestureListener  // 触摸事件
    /**
     * Default parameters whose color, zoomer scale, min and max scale, drawable-outside and
     * scale-item flags are applied in initDoodleView and onReady.
     */
    private var mDoodleParams =           //涂鸦参数
        DoodleParams()

    private lateinit var tourGuide: TourGuide
    /**
     * Stays empty when the bundle has no question id, and is forwarded unchanged to
     * QuestionDetailFragment.
     */
    private var questionId = ""
    private val maxPrintHeightMM = 130 // mm，最大支持打印高度
    /**
     * In onSaved this serves both as the width of the output bitmap and as the span an image is
     * centred in.
     */
    private val maxPrintWidthPX = 384f // px，打印纸最大宽度
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setPageName("pg_scanEnhance")
        return inflater.inflate(R.layout.fragment_image_enhance, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With null arguments nothing is loaded and initView is never reached, so none of the
        // toolbar listeners get set.
        arguments?.let {
            originalImagePath = it.getString(BUNDLE_ORIG_IMAGE_PATH, "")
            originalImageUrl = it.getString(BUNDLE_ORIG_IMAGE_URL, "")
            questionId = it.getString(BUNDLE_QUESTION_ID, "")
            if (!TextUtils.isEmpty(originalImagePath)) {
                // Decoding and text enhancement both work over the whole bitmap and run on the IO
                // coroutine; the 0.6f here equals slider progress 60 under the progress/100f
                // mapping used in initView.
                launchOnIO {
                    // 初始化
                    srcBitmap = BitmapFactory.decodeFile(originalImagePath)
                    //进行文字增强
                    val textEnhancement = QYAPI.getInstance().textEnhancement(srcBitmap, 0.6f)
                    // 显示（在回到主线程后进行）
                    withContext(Dispatchers.Main) {
                        // The fragment may have been removed while the IO work ran; returning here
                        // keeps requireView and context from being used on a detached fragment.
                        if (!isAdded) return@withContext

                        // initDoodleView must run first, because the listeners set in initView
                        // read mDoodleView and it is assigned only there.
                        initDoodleView(textEnhancement)
                        initView()
                    }
                }
            }
        }
        // The guide keeps appearing on every visit until its overlay is clicked, which stores this
        // flag as true.
        if (!App.instance.preferences.getBoolean("IMAGEENHANCEFRAGMENT_SHOWED_GUIDE", false)) {
            initGuide()
        }

    }

    fun initGuide() {
        // activity!! throws if the fragment is not attached; the call comes from onViewCreated,
        // where it is attached.
        val guide = TourGuide.create(activity!!) {
            setTechnique(TourGuide.Technique.CLICK)
            /* Tooltip settings */
            toolTip {
                shadow { false }
                val tourGuideCustomView =
                    LayoutInflater.from(context).inflate(R.layout.tips_view3, null) as ViewGroup
                setCustomView(tourGuideCustomView)
                gravity { Gravity.LEFT }
                enterAnimation {
                    // Shifts the tooltip up by 33dp over 1 ms, and fillAfter keeps it there, so
                    // the tooltip appears already moved rather than visibly animating.
                    TranslateAnimation(0f, 0f, 0f, -ConvertUtils.dp2px(33f).toFloat()).apply {
                        duration = 1
                        fillAfter = true
                        interpolator = BounceInterpolator()
                    }
                }
            }

            /* Overlay settings */
            overlay {
                setHoleOffsets(0, (-ConvertUtils.dp2px(3.3f)))
                holePadding { 3 }
                disableClick { false }
                // Taps inside the highlighted hole do not reach the eraser button, so clicking the
                // overlay is the way to dismiss the guide.
                disableClickThroughHole { true }

                style { Overlay.Style.ROUNDED_RECTANGLE }
                frameBackgroundResource { R.drawable.frame }
                topRightDrawable { R.mipmap.top_right }
                bottomLeftDrawable { R.mipmap.bottom_left }
                onClickListener {
                    View.OnClickListener {
                        // The guide is removed and the flag is saved in the same click, so the
                        // guide does not return on later visits.
                        tourGuide.cleanUp()
                        App.instance.preferences.put("IMAGEENHANCEFRAGMENT_SHOWED_GUIDE", true)
                    }
                }
            }
        }
        // The guide is anchored on rb_eraser, the button whose checked state switches the doodle
        // view's edit mode.
        val value = requireView().findViewById<ToggleRadioButton>(R.id.rb_eraser)
        tourGuide = guide.playOn(value)

    }

    override fun onDestroy() {
        // Recycling frees the pixel memory; after this, srcBitmap must not be passed to
        // textEnhancement again.
        srcBitmap?.recycle()
        // mDoodleView is lateinit, so if initDoodleView never ran (no arguments, an empty path, or
        // destruction before the IO work finished), the access throws and this catch swallows it.
        try {
            mDoodleView.clear()  // 清除内存缓存
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    private fun initView() {
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        requireView().findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            // Disabled at once so repeated taps do not start several saves; the non-success branch
            // re-enables it.
            requireView().findViewById<ImageView>(R.id.iv_right).isEnabled = false
            launchOnIO {
                try {
                    // The current education info supplies the subject and stage passed to the next
                    // screen, and it is checked before saving, so no JPEG is written unless the
                    // status is SUCCESS.
                    val result = ApiClient.apiService.getCurrentEduInfo().await()
                    if (result.status == Result.SUCCESS) {
                        val jpgsFileName = ImageUtils.getJPGSFileName()
                        // Saves the edited doodle bitmap, not srcBitmap, while still on the IO
                        // thread; the generated file name is passed on as BUNDLE_GEN_IMAGE_PATH.
                        ImageUtils.saveToJPEGFile(jpgsFileName, false, mDoodleView.doodleBitmap)
                        withContext(Dispatchers.Main) {
                            val bundle = Bundle()
                            // A static flag on QuestionDetailFragment, set before that screen is
                            // started.
                            QuestionDetailFragment.BUNDLE_FROM_CAMERA = true
                            bundle.putString(QuestionDetailFragment.BUNDLE_ORIG_IMAGE_URL, originalImageUrl)
                            bundle.putString(QuestionDetailFragment.BUNDLE_ORIG_IMAGE_PATH, originalImagePath)
                            bundle.putSerializable(QuestionDetailFragment.BUNDLE_GEN_IMAGE_PATH, jpgsFileName)
                            // These !! require subjectId, subjectName and stageId in the response
                            // data, while stageName may be null.
                            bundle.putLong(QuestionDetailFragment.BUNDLE_SUB_ID, result.data!!.subjectId!!)
                            bundle.putString(QuestionDetailFragment.BUNDLE_SUB_NAME, result.data!!.subjectName!!)
                            bundle.putLong(QuestionDetailFragment.BUNDLE_STAGE_ID, result.data!!.stageId!!)
                            bundle.putString(QuestionDetailFragment.BUNDLE_STAGE_NAME, result.data!!.stageName)
                            bundle.putString(QuestionDetailFragment.BUNDLE_QUESTION_ID, questionId)
                            // Carries the PRINT_TYPE that only the second newBundle overload
                            // stores; otherwise it forwards null.
                            bundle.putString("PRINT_TYPE", arguments?.getString("PRINT_TYPE"))
                            activity?.startActivity(
                                BackAbleActivity.newIntent(
                                    QuestionDetailFragment::class.java,
                                    bundle,
                                    false
                                )
                            )
                            finish()
                        }
                    } else {
                        ToastUtils.showLong(result.msg)
                        withContext(Dispatchers.Main) {
                            requireView().findViewById<ImageView>(R.id.iv_right).isEnabled = true
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from the request, the file write or the response fields ends
                    // here with the generic network error toast.
                    ToastUtils.showLong(R.string.network_error)
                }
            }
        }

        // Starts disabled because a freshly loaded canvas has no items; it is refreshed after each
        // undo, each control switch and each touch-up.
        requireView().findViewById<ImageView>(R.id.iv_undo).isEnabled = false
        requireView().findViewById<ImageView>(R.id.iv_undo).setOnClickListener {
            if (mDoodleView.undo()) {
                // After a successful undo, the button stays enabled only while drawn items remain.
                requireView().findViewById<ImageView>(R.id.iv_undo).isEnabled = !mDoodleView.allItem.isEmpty()
                "ac_scanEnhance_revoke".sendEventToMob()
            }
        }

        // Matches the size 9f set in onReady, so at start the checked button and the brush size
        // agree.
        requireView().findViewById<RadioButton>(R.id.rb_fine).isChecked = true
        requireView().findViewById<RadioGroup>(R.id.rg_eraser).setOnCheckedChangeListener { group, checkedId ->
            if (mDoodleView != null) {
                when (checkedId) {
                    R.id.rb_fine -> {
                        // The three buttons map to sizes 9, 12 and 15 in this when block.
                        mDoodleView.size = 9f
                        "ac_scanEnhance_fineEraser".sendEventToMob()
                    }
                    R.id.rb_normal -> {
                        mDoodleView.size = 12f
                        "ac_scanEnhance_mediumEraser".sendEventToMob()
                    }
                    R.id.rb_thick -> {
                        mDoodleView.size = 15f
                        "ac_scanEnhance_thickEraser".sendEventToMob()
                    }
                }
            }
        }
        /**
         * 亮度滑动条
         */
        requireView().findViewById<VerticalSeekBar>(R.id.sb_light).setStopTrackingTouchListener(object :VerticalSeekBar.StopTrackingTouchListener{
            // Fires only when the finger leaves the slider, so enhancement is not recomputed on
            // every progress step; for example, progress 45 gives a factor of 0.45f.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                val temp = seekBar!!.progress
                // Runs on the main thread and always starts from the unenhanced srcBitmap, so
                // repeated moves never stack enhancements.
                val textEnhancement = QYAPI.getInstance().textEnhancement(srcBitmap, (temp/100f))
                mDoodleView.setDoodleBitmap(textEnhancement)

            }
        })
        /**
         * 主控制按钮的切换展开收起
         */
        requireView().findViewById<RadioGroup>(R.id.rg_main_controller).setOnCheckedChangeListener { group, checkedId ->
            if (mDoodleView != null) {
                when (checkedId) {
                    // The buttons are ToggleRadioButton, so the checkedId may name a button that
                    // has just been unchecked; its panel becomes visible only when the button is
                    // still checked.
                    R.id.rb_eraser -> {
                        requireView().findViewById<RelativeLayout>(R.id.decoloration_controller).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.denoising_controller).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.eraser_controller).visibility =
                            if (requireView().findViewById<ToggleRadioButton>(R.id.rb_eraser).isChecked) View.VISIBLE else View.GONE

                        (requireView().findViewById<FrameLayout>(R.id.doodle_container).layoutParams as ViewGroup.MarginLayoutParams).rightMargin =
                            ConvertUtils.dp2px(125f)

                    }
                    R.id.rb_denoising -> {
                        requireView().findViewById<RelativeLayout>(R.id.decoloration_controller).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.denoising_controller).visibility =
                            if (requireView().findViewById<ToggleRadioButton>(R.id.rb_denoising).isChecked) View.VISIBLE else View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.eraser_controller).visibility =
                            View.GONE

                        (requireView().findViewById<FrameLayout>(R.id.doodle_container).layoutParams as ViewGroup.MarginLayoutParams).rightMargin =
                            ConvertUtils.dp2px(125f)
                        "ac_scanEnhance_dryness".sendEventToMob()
                    }
                    R.id.rb_decoloration -> {
                        requireView().findViewById<RelativeLayout>(R.id.decoloration_controller).visibility =
                            View.VISIBLE
                        requireView().findViewById<RelativeLayout>(R.id.denoising_controller).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.eraser_controller).visibility = View.GONE

                        (requireView().findViewById<FrameLayout>(R.id.doodle_container).layoutParams as ViewGroup.MarginLayoutParams).rightMargin =
                            ConvertUtils.dp2px(125f)
                    }
                    else -> {
                        requireView().findViewById<RelativeLayout>(R.id.decoloration_controller).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.denoising_controller).visibility = View.GONE
                        requireView().findViewById<RelativeLayout>(R.id.eraser_controller).visibility = View.GONE

                        (requireView().findViewById<FrameLayout>(R.id.doodle_container).layoutParams as ViewGroup.MarginLayoutParams).rightMargin =
                            ConvertUtils.dp2px(60f)

                    }
                }

                // Every switch refreshes the undo state and sets edit mode to the eraser's checked
                // state, matching the setEditMode(false) applied when the view was created.
                requireView().findViewById<ImageView>(R.id.iv_undo).isEnabled = !mDoodleView.allItem.isEmpty()
                mDoodleView.setEditMode(requireView().findViewById<ToggleRadioButton>(R.id.rb_eraser).isChecked)
            }

        }

    }


    /**
     * 设置照片
     */
    private fun initDoodleView(bitmap: Bitmap) {
        // Returns without assigning mDoodleView, so later reads of it throw.
        if (context == null) {
            return
        }
        mDoodleView = DoodleView(context!!, bitmap, object : IDoodleListener {
            // Fits the saved bitmap to the printable area and passes either the original or a
            // padded copy to printIt.
            override fun onSaved(doodle: IDoodle, bitmap: Bitmap, callback: Runnable) {
                //检测缩放后的图片宽度,如果大于打印纸宽度，等比例压缩
                var bmpWidthPX = bitmap.width
                var bmpHeightPX = bitmap.height

                // Only the height is recomputed, so that against a width of X_AXIS_DOT it keeps
                // the original aspect; a bitmap twice as wide as X_AXIS_DOT has its height value
                // halved.
                if (bmpWidthPX > DimenUtil.X_AXIS_DOT) {
                    bmpHeightPX = (DimenUtil.X_AXIS_DOT / bmpWidthPX.toDouble() * bmpHeightPX).toInt()
                }
                //检测缩放后的图片高度,如果大于打印纸最大打印范围，居中显示
                if (DimenUtil.px2Mm(bmpHeightPX, DimenUtil.EDGE.HEIGHT) > maxPrintHeightMM) {
                    // 高度适应
                    val mm2Px = DimenUtil.mm2Px(maxPrintHeightMM, DimenUtil.EDGE.HEIGHT)
                    // 等比缩放
                    val scale = maxPrintWidthPX * mm2Px / bmpHeightPX

                    val bm = Bitmap.createBitmap(maxPrintWidthPX.toInt(), mm2Px, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bm)
                    canvas.drawColor(Color.WHITE)
                    canvas.drawBitmap(ImageUtils.resizeBitmap(bitmap, scale.toInt(), mm2Px), (maxPrintWidthPX - scale) / 2, 0f, null)
                    printIt(bm)
                }else{
                    printIt(bitmap)
                }

            }

            // Sets the starting tool to brush pen, freehand shape, size 9 and the color from
            // mDoodleParams.
            override fun onReady(doodle: IDoodle) {
                mDoodleView.size = 9f
                mDoodleView.pen = DoodlePen.BRUSH
                mDoodleView.shape = DoodleShape.HAND_WRITE
                mDoodleView.color = DoodleColor(mDoodleParams.mPaintColor)
                mDoodleView.zoomerScale = mDoodleParams.mZoomerScale

                // Relies on mTouchGestureListener, which is assigned just after this DoodleView is
                // constructed, being set by the time the view reports ready.
                mTouchGestureListener?.setSupportScaleItem(mDoodleParams.mSupportScaleItem)
            }

            fun onError(i: Int, msg: String) {
                setResult(-111)
                finish()
            }
        }, null)
        mTouchGestureListener = object :
            DoodleOnTouchGestureListener(mDoodleView, object : DoodleOnTouchGestureListener.ISelectionListener {
                // These hold the pen, color and size in use before an item was selected, so they
                // can be restored when the selection ends; null means nothing is saved.
                internal var mLastPen: IDoodlePen? = null
                internal var mLastColor: IDoodleColor? = null
                internal var mSize: Float? = null

                //当前选中的条目属性改变时
                internal var mIDoodleItemListener: IDoodleItemListener = object : IDoodleItemListener {
                    override fun onPropertyChanged(property: Int) {
                        // Returns when no item is selected, and otherwise does nothing with the
                        // changed property.
                        val selectedItem = mTouchGestureListener.selectedItem ?: return

                    }
                }

                override fun onSelectedItem(
                    doodle: IDoodle,
                    selectableItem: IDoodleSelectableItem,
                    selected: Boolean
                ) {
                    // The null checks save the tool values only on the first selection, so
                    // switching between items does not overwrite them with another item's values.
                    // The view then takes the selected item's pen, color and size and listens to
                    // that item.
                    if (selected) {
                        if (mLastPen == null) {
                            mLastPen = mDoodleView.pen
                        }
                        if (mLastColor == null) {
                            mLastColor = mDoodleView.color
                        }
                        if (mSize == null) {
                            mSize = mDoodleView.size
                        }
                        mDoodleView.pen = selectableItem.pen
                        mDoodleView.color = selectableItem.color
                        mDoodleView.size = selectableItem.size
                        selectableItem.addItemListener(mIDoodleItemListener)
                    } else {
                        selectableItem.removeItemListener(mIDoodleItemListener)
                        // Restores the saved values only when no item remains selected, then
                        // clears them so the next selection captures fresh values.
                        if (mTouchGestureListener.selectedItem == null) {
                            if (mLastPen != null) {
                                mDoodleView.pen = mLastPen
                                mLastPen = null
                            }
                            if (mLastColor != null) {
                                mDoodleView.color = mLastColor
                                mLastColor = null
                            }
                            if (mSize != null) {
                                mDoodleView.size = mSize!!
                                mSize = null
                            }
                        }
                    }
                }

                // Both pen branches are empty, so a request to create an item has no effect here.
                override fun onCreateSelectableItem(doodle: IDoodle, x: Float, y: Float) {
                    if (mDoodleView.pen === DoodlePen.TEXT) {

                    } else if (mDoodleView.pen === DoodlePen.BITMAP) {

                    }
                }
            }) {
            override fun setSupportScaleItem(supportScaleItem: Boolean) {
                super.setSupportScaleItem(supportScaleItem)

            }

            // After each touch ends, the undo button's enabled state follows whether any items
            // exist.
            override fun onUpOrCancel(event: MotionEvent?) {
                super.onUpOrCancel(event)
                requireView().findViewById<ImageView>(R.id.iv_undo).isEnabled = !mDoodleView.allItem.isEmpty()
            }
        }
        // All touches on the doodle view go through mTouchGestureListener, so it has to be built
        // before this call.
        mDoodleView.setDefaultTouchDetector(
            DoodleTouchDetector((activity!!.applicationContext), mTouchGestureListener))
        mDoodleView.setIsDrawableOutside(mDoodleParams.mIsDrawableOutside)

        val container = requireView().findViewById<FrameLayout>(R.id.doodle_container)
        // The view fills the container, and initView adjusts the container's right margin when
        // panels open or close.
        container.addView(mDoodleView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        mDoodleView.setDoodleMinScale(mDoodleParams.mMinScale)
        mDoodleView.setDoodleMaxScale(mDoodleParams.mMaxScale)
        // Starts outside edit mode; checking rb_eraser is what turns it on in initView.
        mDoodleView.setEditMode(false)
    }

    companion object {
        private const val BUNDLE_ORIG_IMAGE_PATH = "BUNDLE_ORIG_IMAGE_PATH"
        private const val BUNDLE_ORIG_IMAGE_URL = "BUNDLE_ORIG_IMAGE_URL"
        private const val BUNDLE_QUESTION_ID = "BUNDLE_QUESTION_ID"

        /**
         * Builds the arguments read back in onViewCreated; the keys are private, so callers need
         * this helper to fill them.
         */
        fun newBundle(qid: String, origPath: String, origUrl: String): Bundle {
            return Bundle().apply {
                putString(BUNDLE_ORIG_IMAGE_PATH, origPath)
                putString(BUNDLE_ORIG_IMAGE_URL, origUrl)
                putString(BUNDLE_QUESTION_ID, qid)
            }
        }

        /**
         * Same as the overload above plus PRINT_TYPE, which initView forwards unchanged, even when
         * null, to QuestionDetailFragment.
         */
        fun newBundle(qid:String,origPath: String, origUrl: String,printType: String?): Bundle {
            return Bundle().apply {
                putString(BUNDLE_ORIG_IMAGE_PATH, origPath)
                putString(BUNDLE_ORIG_IMAGE_URL, origUrl)
                putString(BUNDLE_QUESTION_ID, qid)
                putString("PRINT_TYPE",printType)
            }
        }

    }


}
