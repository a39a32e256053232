/*
 * Loads a photo from the arguments, either as an encoded byte array or as a file path rotated
 * upright by its EXIF angle, text-enhances it off the main thread and shows it in a doodle canvas
 * the user can draw and erase on. A brightness slider re-runs the enhancement on an unenhanced
 * copy, the print button saves the canvas and fits it into a fixed print width and maximum height
 * before printIt, and the add button writes the canvas to a JPEG and files it as a WrongBook under
 * a chosen subject. srcBitmap and colorBitmap are filled by the load coroutine, while mDoodleView
 * and mDoodle exist only after initDoodleView runs on the main thread, so every canvas handler
 * depends on loading having finished. Three checkboxes act as exclusive modes: slider panel,
 * eraser edit mode and add.
 */
package com.landarix.mprinter.ui.print.wrongbook

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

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
import cn.hzw.doodle.core.IDoodleTouchDetector

import com.landarix.mprinter.PHOTO_HAS_HANDLED
import com.landarix.mprinter.PHOTO_PATH
import com.landarix.mprinter.R
import com.landarix.mprinter.data.AppDatabase
import com.landarix.mprinter.data.entity.Subject
import com.landarix.mprinter.data.entity.WrongBook
import com.landarix.mprinter.dialog.AddSubjectDialog
import com.landarix.mprinter.dialog.SelectSubjectDialog
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.utils.DimenUtil
import com.landarix.mprinter.utils.GPUImageFilterTools
import com.landarix.mprinter.utils.ImageUtils
import com.landarix.mprinter.utils.PhotoEnhance
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.qyapi.QYAPI

import com.blankj.utilcode.util.TimeUtils

import java.text.SimpleDateFormat
import java.util.Locale

import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EnhanceFragment : BaseFragment() {
    private var wrongBook: WrongBook? = null
    /**
     * mDoodle and mDoodleView point to the same DoodleView, assigned together in initDoodleView;
     * mDoodle is used through the IDoodle interface for pen, colour and size.
     */
    private lateinit var mDoodle: IDoodle
    private lateinit var mDoodleView: DoodleView
    private lateinit var mTouchGestureListener: DoodleOnTouchGestureListener

    companion object {
        /**
         * PHOTO_HAS_HANDLED is written only when a non-empty path is given, so a null or empty
         * path yields an empty bundle and hasHandled is dropped.
         */
        fun newBundle(path: String? = null, hasHandled: Boolean = false): Bundle {
            val bundle = Bundle()
            if (!path.isNullOrEmpty()) {
                bundle.putString(PHOTO_PATH, path)
                bundle.putBoolean(PHOTO_HAS_HANDLED, hasHandled)
            }
            return bundle
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_enhance, container, false)
    }

    /**
     * srcBitmap ends up holding the enhanced image shown on load; colorBitmap is a mutable
     * ARGB_8888 copy taken before enhancement and is the input for the brightness slider.
     */
    private lateinit var srcBitmap: Bitmap
    private lateinit var colorBitmap: Bitmap
    private val maxPrintHeightMM = 135 - 5 // 宽度384px对应的最大高度毫米数

    // 宽度384px, 变换后的高度需要小于 maxPrintHeightMM 毫米对应的像素点数
    private val maxPrintWidthPX = 384f

    private val mPhotoEnhance = PhotoEnhance()

    private var loadJob: Job? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (arguments != null) {
            // A "bitmap" byte array takes precedence; the PHOTO_PATH branch runs only when that
            // key is absent.
            val bs = arguments?.getByteArray("bitmap")
            // Launched in GlobalScope on the IO dispatcher, so it is not tied to the fragment
            // lifecycle; it is kept in loadJob so onDestroyView can cancel it.
            loadJob = GlobalScope.launch(Dispatchers.IO) {
                bs?.let {
                    srcBitmap = BitmapFactory.decodeByteArray(bs, 0, bs.size)
                    colorBitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true)
                } ?: run {
                    val path = arguments?.getString(PHOTO_PATH)
                    if (!path.isNullOrEmpty()) {
                        // The file is decoded first and then rotated about its centre, so
                        // colorBitmap below is taken from the already upright image.
                        srcBitmap = BitmapFactory.decodeFile(path)
                        // 旋转图片
                        srcBitmap = com.blankj.utilcode.util.ImageUtils.rotate(
                            srcBitmap,
                            com.blankj.utilcode.util.ImageUtils.getRotateDegree(path),
                            srcBitmap.width / 2f,
                            srcBitmap.height / 2f
                        )
                        colorBitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true)
                    }
                }
                // When neither a byte array nor a non-empty path was supplied, both bitmaps stay
                // uninitialized and no canvas is created.
                if (::srcBitmap.isInitialized) {
                    withContext(Dispatchers.Main) {
                        // The progress dialog is shown on the main thread before the blocking
                        // enhancement and dismissed only after the canvas has been built.
                        ProgressUtils.show(context!!)
                    }
                    // The enhanced result replaces srcBitmap, so the slider's "show original" case
                    // later returns this enhanced version rather than the decoded file.
                    srcBitmap = QYAPI.getInstance().textEnhancement(srcBitmap, 0f)
                    withContext(Dispatchers.Main) {
                        // initDoodleView adds a view to the layout, so it has to run inside this
                        // main-thread block.
                        srcBitmap?.let { it1 -> initDoodleView(it1) }
                        ProgressUtils.dismiss()
                    }
                }
            }


        }

        requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.print_enhance)
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        requireView().findViewById<ImageView>(R.id.iv_right).setImageResource(R.mipmap.print_icon)
        requireView().findViewById<ImageView>(R.id.iv_right).visibility = View.VISIBLE
        // save() makes the doodle view call onSaved with the rendered bitmap, which is where
        // scaling and printing happen.
        requireView().findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            if (isClickFast(this)) return@setOnClickListener
            mDoodleView.save()

        }
        // Turning the slider panel on always leaves edit mode off and unchecks the eraser and add
        // boxes, so only one mode is active at a time.
        requireView().findViewById<CheckBox>(R.id.cb_param).setOnClickListener {
            mDoodleView.setEditMode(false)
            if (requireView().findViewById<CheckBox>(R.id.cb_param).isChecked) {
                requireView().findViewById<LinearLayout>(R.id.layout_seekbar).visibility =
                    View.VISIBLE
                // Each other box is disabled, unchecked and re-enabled; unchecking
                // programmatically does not call its click listener.
                requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).isEnabled = false
                requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).isChecked = false
                requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).isEnabled = true

                requireView().findViewById<CheckBox>(R.id.cb_add).isEnabled = false
                requireView().findViewById<CheckBox>(R.id.cb_add).isChecked = false
                requireView().findViewById<CheckBox>(R.id.cb_add).isEnabled = true
            } else {
                requireView().findViewById<LinearLayout>(R.id.layout_seekbar).visibility =
                    View.GONE
            }
        }
        // Edit mode follows the eraser box's checked state; checking it hides the slider panel and
        // clears the other two boxes.
        requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).setOnClickListener {
            mDoodleView.setEditMode(requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).isChecked)
            if (requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).isChecked) {
                requireView().findViewById<LinearLayout>(R.id.layout_seekbar).visibility =
                    View.GONE
                requireView().findViewById<CheckBox>(R.id.cb_param).isEnabled = false
                requireView().findViewById<CheckBox>(R.id.cb_param).isChecked = false
                requireView().findViewById<CheckBox>(R.id.cb_param).isEnabled = true

                requireView().findViewById<CheckBox>(R.id.cb_add).isEnabled = false
                requireView().findViewById<CheckBox>(R.id.cb_add).isChecked = false
                requireView().findViewById<CheckBox>(R.id.cb_add).isEnabled = true
            }
        }

        // Every click, checked or not, hides the editing and slider panels, clears the other boxes
        // and then saves the canvas through confirm.
        requireView().findViewById<CheckBox>(R.id.cb_add).setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.ed_layout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layout_seekbar).visibility =
                View.GONE
            requireView().findViewById<CheckBox>(R.id.cb_param).isEnabled = false
            requireView().findViewById<CheckBox>(R.id.cb_param).isChecked = false
            requireView().findViewById<CheckBox>(R.id.cb_param).isEnabled = true

            requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).isEnabled = false
            requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).isChecked = false
            requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).isEnabled = true
            confirm()

        }


        // rotateBitmap is given null as the source bitmap.
        requireView().findViewById<ImageView>(R.id.iv_crop_rotate).setOnClickListener {
            rotateBitmap(null, 90f)
        }
        // Cancel and confirm both hide the editing panel and uncheck the eraser; only confirm goes
        // on to save the canvas.
        requireView().findViewById<ImageView>(R.id.iv_crop_cancel).setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.ed_layout).visibility = View.GONE
            requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).isEnabled = false
            requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).isChecked = false
            requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).isEnabled = true
        }
        requireView().findViewById<ImageView>(R.id.iv_crop_confirm).setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.ed_layout).visibility = View.GONE
            requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).isEnabled = false
            requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).isChecked = false
            requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).isEnabled = true
            confirm()
        }


        // After clearing the canvas, edit mode is switched off and the eraser box unchecked so the
        // UI matches the cleared state.
        requireView().findViewById<TextView>(R.id.btn_clear).setOnClickListener {
            mDoodleView.clear()
            requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).isEnabled = false
            requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).isChecked = false
            requireView().findViewById<CheckBox>(R.id.cb_eraser_edit).isEnabled = true
            mDoodleView.setEditMode(false)
        }

        // 调整亮度
        requireView().findViewById<SeekBar>(R.id.sb_light)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                // Enhancement runs only on release and on the caller's thread, so a drag triggers
                // one pass, not one per progress step.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // 进度不大于1时显示原图
                    val value = seekBar!!.progress
                    // Progress is scaled to a 0..1 strength, e.g. 50 becomes 0.5f applied to
                    // colorBitmap; 0 or 1 shows srcBitmap instead.
                    val bm = if (value > 1) {
                        QYAPI.getInstance().textEnhancement(colorBitmap, value / 100f)
                    } else {
                        srcBitmap
                    }
                    mDoodleView.setDoodleBitmap(bm)
                }
            })
        //添加GPUImage实例并设置过滤器
        gpuImage = GPUImage(context)
        // Brightness is applied first and contrast second in the group; contrast is fixed at 4.0
        // below.
        val filters = mutableListOf<GPUImageFilter>()
        filters.add(GPUImageBrightnessFilter())
        filters.add(GPUImageContrastFilter())
        filterGroup = GPUImageFilterGroup(filters)
        gpuImage.setFilter(filterGroup)
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE)
        // The adjuster wraps filters[0], which is the brightness filter.
        sharpenFilterAdjuster = GPUImageFilterTools.FilterAdjuster(filterGroup.filters[0])
        (filterGroup.filters[1] as GPUImageContrastFilter).setContrast(4.0f)
    }

    override fun onDestroyView() {
        // Cancelling stops the load coroutine at its next suspension point, such as a switch to
        // the main thread, so it does not touch the view after it is destroyed.
        loadJob?.cancel()
        loadJob = null
        super.onDestroyView()
    }

    /**
     * Guards confirm against a second run while a save is still in flight; it resets on the main
     * thread once a dialog has been shown.
     */
    private var isConfirmFinish = true
    private fun confirm() {
        if (isClickFast(this)) return
        if (isConfirmFinish) {
            isConfirmFinish = false
            GlobalScope.launch(Dispatchers.IO) {
                // The count of subjects named "Other" decides which dialog is shown: a selection
                // dialog when it is above zero, otherwise a dialog for adding a subject.
                val s = AppDatabase.getInstance(context!!).subjectDao().getCount("Other")
                val path = ImageUtils.getJPGSFileName()
                // The JPEG is written before any dialog appears, so the path handed to
                // addWrongBook already refers to a saved file.
                ImageUtils.saveToJPEGFile(path, false, mDoodle.doodleBitmap)
                withContext(Dispatchers.Main) {
                    if (s > 0) {
                        SelectSubjectDialog(context!!, this@EnhanceFragment) {
                            addWrongBook(it, path)
                        }.show()
                    } else {
                        AddSubjectDialog(context!!, this@EnhanceFragment, {
                            addWrongBook(it, path)
                        }).show()
                    }
                    // The flag resets right after the dialog is shown, not when the user picks a
                    // subject, so a later confirm can open another dialog.
                    isConfirmFinish = true
                }

            }
        }
    }

    /**
     * Builds the record from the subject's name and id, the current day formatted "MM-dd" in the
     * default locale, and the saved JPEG path.
     */
    internal fun addWrongBook(subject: Subject, path: String) {
        GlobalScope.launch(Dispatchers.IO) {
            val wrongBook = WrongBook(
                0,
                subject.name,
                TimeUtils.getNowString(SimpleDateFormat("MM-dd", Locale.getDefault())),
                path
                , subject.id
            )
            // The insert completes on the IO thread before the list screen opens, so the new entry
            // is already stored when the list loads.
            AppDatabase.getInstance(context!!).wrongBookDao().insert(wrongBook)
            withContext(Dispatchers.Main) {
                startActivity(
                    BackAbleActivity.newIntent(
                        WrongBookListFragment::class.java
                    )
                )
                // Closing this screen after starting the list means back navigation does not
                // return to the editor.
                finish()
            }
        }
    }

    /**
     * Returns at once when origin is null; otherwise alpha is truncated to an int and applied as
     * the doodle view's rotation.
     */
    private fun rotateBitmap(origin: Bitmap?, alpha: Float) {
        if (origin == null) {
            return
        }
        mDoodleView.setDoodleRotation(alpha.toInt())
    }

    //GPUImage调整类
    private lateinit var gpuImage: GPUImage

    //GPUImage过滤器组,可以加多个
    private lateinit var filterGroup: GPUImageFilterGroup

    //过滤器组中第一个过滤器的调整类
    private lateinit var sharpenFilterAdjuster: GPUImageFilterTools.FilterAdjuster
    /**
     * Holds the default doodle parameters that onReady and initDoodleView read for brush size,
     * colour, zoom and scale limits.
     */
    private var mDoodleParams: DoodleParams = DoodleParams()

    internal fun initDoodleView(bitmap: Bitmap) {
        val listener: IDoodleListener = object : IDoodleListener {
            // Keeps the aspect ratio while fitting the image into a 384 px wide strip no taller
            // than maxPrintHeightMM, centring it on white when the height limit is hit.
            override fun onSaved(doodle: IDoodle, bitmap: Bitmap?, callback: Runnable) {
                bitmap?.let {
                    var w = it.width
                    var h = it.height
                    // h becomes the height after scaling the width down to X_AXIS_DOT; w itself is
                    // not changed.
                    if (w > DimenUtil.X_AXIS_DOT) {
                        h = (DimenUtil.X_AXIS_DOT / w.toDouble() * h).toInt()
                    }
                    val h_mm = DimenUtil.px2Mm(h, DimenUtil.EDGE.HEIGHT)
                    // Over the limit, the image is scaled to the maximum height and centred; e.g.
                    // with h 2000 and hightPX 1000, wP = 384 × 1000 / 2000 = 192 and left = (384 −
                    // 192) / 2 = 96.
                    if (h_mm > maxPrintHeightMM) {
                        val hightPX = DimenUtil.mm2Px(maxPrintHeightMM, DimenUtil.EDGE.HEIGHT)
                        val wP = maxPrintWidthPX * hightPX / h
                        val bg = Bitmap.createBitmap(
                            maxPrintWidthPX.toInt(), hightPX, Bitmap.Config.ARGB_8888
                        )
                        val canvas = Canvas(bg)
                        canvas.drawColor(Color.WHITE)
                        val left = (maxPrintWidthPX - wP) / 2f
                        canvas.drawBitmap(
                            ImageUtils.resizeBitmap(it, wP.toInt(), hightPX), left, 0f, null
                        )
                        printIt(bg)
                    } else {
                        printIt(it)
                    }
                }
            }

            fun onError(code: Int, msg: String) {
                setResult(-111)
                finish()
            }

            // Size prefers unit size times the doodle's unit size (e.g. 2 × 3 = 6), then a
            // positive pixel size, then the doodle's current size.
            override fun onReady(doodle: IDoodle) {
                var size: Float = 0f
                if (mDoodleParams.mPaintUnitSize > 0) {
                    size = mDoodleParams.mPaintUnitSize * mDoodle.getUnitSize()
                }
                if (size <= 0) {
                    size =
                        if (mDoodleParams.mPaintPixelSize > 0) mDoodleParams.mPaintPixelSize else mDoodle.getSize()
                }
                mDoodle.setSize(size)
                mDoodle.pen = DoodlePen.BRUSH
                mDoodle.shape = DoodleShape.HAND_WRITE
                mDoodle.color = DoodleColor(mDoodleParams.mPaintColor)
                mDoodle.zoomerScale = mDoodleParams.mZoomerScale
                mTouchGestureListener.setSupportScaleItem(mDoodleParams.mSupportScaleItem)
            }
        }
        mDoodleView = DoodleView(
            context!!, bitmap, listener, null
        )
        mDoodle = mDoodleView
        // Remembers the brush pen, colour and size on the first selection, copies the selected
        // item's values into the brush, and restores the remembered values once nothing is
        // selected.
        val selectionListener: DoodleOnTouchGestureListener.ISelectionListener =
            object : DoodleOnTouchGestureListener.ISelectionListener {
                internal var mLastPen: IDoodlePen? = null
                internal var mLastColor: IDoodleColor? = null
                internal var mSize: Float? = null
                internal var mIDoodleItemListener: IDoodleItemListener =
                    object : IDoodleItemListener {
                        override fun onPropertyChanged(property: Int) {
                            if (mTouchGestureListener.selectedItem == null) return
                        }
                    }

                override fun onSelectedItem(
                    doodle: IDoodle, selectableItem: IDoodleSelectableItem, selected: Boolean
                ) {
                    // The null checks keep the first saved values when the selection moves from
                    // one item to another, so the original brush is what gets restored.
                    if (selected) {
                        if (mLastPen == null) {
                            mLastPen = mDoodle.pen
                        }
                        if (mLastColor == null) {
                            mLastColor = mDoodle.color
                        }
                        if (mSize == null) {
                            mSize = mDoodle.size
                        }
                        mDoodle.pen = selectableItem.pen
                        mDoodle.color = selectableItem.color
                        mDoodle.size = selectableItem.size
                        selectableItem.addItemListener(mIDoodleItemListener)
                    } else {
                        selectableItem.removeItemListener(mIDoodleItemListener)
                        if (mTouchGestureListener.selectedItem == null) {
                            if (mLastPen != null) {
                                mDoodle.pen = (mLastPen)
                                mLastPen = null
                            }
                            if (mLastColor != null) {
                                mDoodle.color = (mLastColor)
                                mLastColor = null
                            }
                            if (mSize != null) {
                                mDoodle.size = (mSize!!)
                                mSize = null
                            }
                        }
                    }
                }

                override fun onCreateSelectableItem(doodle: IDoodle, x: Float, y: Float) {
                    if (mDoodle.pen != DoodlePen.TEXT) {
                        mDoodle.pen == DoodlePen.BITMAP
                    }
                }
            }
        mTouchGestureListener = object : DoodleOnTouchGestureListener(mDoodleView, selectionListener) {
            override fun setSupportScaleItem(supportScaleItem: Boolean) {
                super.setSupportScaleItem(supportScaleItem)
            }
        }

        // The detector is built with the application context and drives mTouchGestureListener,
        // which in turn updates the selection listener above.
        val detector: IDoodleTouchDetector =
            DoodleTouchDetector(activity!!.applicationContext, mTouchGestureListener)
        mDoodleView.defaultTouchDetector = (detector)
        mDoodle.setIsDrawableOutside(mDoodleParams.mIsDrawableOutside)
        // The canvas fills doodle_container; scale limits are set after the view is added.
        requireView().findViewById<FrameLayout>(R.id.doodle_container)
            .addView(mDoodleView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        mDoodle.setDoodleMinScale(mDoodleParams.mMinScale)
        mDoodle.setDoodleMaxScale(mDoodleParams.mMaxScale)
        // The canvas starts in drawing mode; only the eraser checkbox turns edit mode on.
        mDoodleView.setEditMode(false)

    }
}
