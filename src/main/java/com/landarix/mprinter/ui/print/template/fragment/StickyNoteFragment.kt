/*
 * Sets up a sticky-note editor that shows a template image as the note background and places an
 * editable text box with a drawing layer on top of it. initView reads the template from the
 * arguments, scales its frame coordinates to the screen width and sizes the views to match, then
 * starts in brush mode. The selected flags on the tool buttons are the only record of the current
 * tool: changeSize reads graffitiTv's flag to decide whether a size goes to the brush or the
 * eraser, so a tool must be selected before changeSize is called. Soft-keyboard callbacks switch
 * between text entry and drawing by hiding or showing the toolbars. Saving and printing both
 * capture the printArea view through base-class methods.
 */
package com.landarix.mprinter.ui.print.template.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.landarix.fastcamera.utils.ScreenUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.ImgTemplate
import com.landarix.mprinter.ui.print.template.widget.BrushDrawingView
import com.landarix.mprinter.ui.print.template.widget.BrushViewChangeListener
import com.landarix.mprinter.utils.DensityUtil
import com.landarix.mprinter.utils.SoftKeyBoardListener

/**
 * 便利贴
 */
class StickyNoteFragment : BaseTemplateFragment(), View.OnClickListener {

    companion object {
        /**
         * Stores the template under the "templateModel" key, which initView reads back, so the two
         * keys must stay identical.
         */
        fun newBundle(date: ImgTemplate): Bundle {
            val bundle = Bundle()
            bundle.putSerializable("templateModel", date)
            return bundle
        }
    }

    private var smallBtn: TextView? = null
    private var middlingBtn: TextView? = null
    private var largeBtn: TextView? = null
    private var keyboardTv: TextView? = null
    private var graffitiTv: TextView? = null
    private var eraserTv: TextView? = null
    private var revokeTv: TextView? = null
    private var revokeCancelTv: TextView? = null
    private var editText: EditText? = null
    private var brushDrawingView: BrushDrawingView? = null
    private var sizeContainer: View? = null
    /**
     * Sizes in dp for the small, middling and large buttons, by index; changeSize converts them to
     * pixels.
     */
    private val sizeList = floatArrayOf(1.6f, 3.3f, 5f)

    private var stickyNoteBg: View? = null
    private var mPrintArea: View? = null//打印区域
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment;
     * printView posts its delayed capture here.
     */
    private val handler = Handler()
    private var inputMethodManager: InputMethodManager? = null
    private var cl_root: ConstraintLayout? = null
    private var btnCollapse: TextView? = null
    /**
     * Filled in the same order as sizeList, so an index picks both the button to highlight and its
     * size.
     */
    private val sizeBtns = ArrayList<View>()
    /**
     * Brush and eraser keep separate size indexes, so switching tools restores each one's last
     * size.
     */
    private var brushSizeIndex = 0
    private var eraserSizeIndex = 0
    private var mImgTemplate: ImgTemplate? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sticky_note, container, false)
    }

    override fun initView(view: View) {
        super.initView(view)
        editText = view.findViewById(R.id.editView)
        revokeTv = view.findViewById(R.id.revokeTv)
        revokeCancelTv = view.findViewById(R.id.revokeCancelTv)
        graffitiTv = view.findViewById(R.id.graffitiTv)
        eraserTv = view.findViewById(R.id.eraserTv)
        keyboardTv = view.findViewById(R.id.keyboardTv)
        revokeTv!!.setOnClickListener(this)
        revokeCancelTv!!.setOnClickListener(this)
        graffitiTv!!.setOnClickListener(this)
        eraserTv!!.setOnClickListener(this)
        keyboardTv!!.setOnClickListener(this)
        // Undo and redo start disabled; the brush listener below enables them once a stroke is
        // added or removed.
        revokeCancelTv!!.isEnabled = false
        revokeTv!!.isEnabled = false
        brushDrawingView = view.findViewById(R.id.photoEditorView)
        brushDrawingView!!.setBrushViewChangeListener(object : BrushViewChangeListener {
            override fun onViewRemoved(brushDrawingView: BrushDrawingView) {
                // A removed stroke can be brought back, so redo becomes available.
                revokeCancelTv!!.isEnabled = true
            }

            override fun onViewAdd(brushDrawingView: BrushDrawingView) {
                revokeTv!!.isEnabled = true
            }

            override fun onStartDrawing() {
            }

            override fun onStopDrawing() {
            }

        })
        smallBtn = view.findViewById(R.id.smallBtn)
        cl_root = view.findViewById(R.id.root)
        middlingBtn = view.findViewById(R.id.middlingBtn)
        largeBtn = view.findViewById(R.id.largeBtn)
        smallBtn!!.setOnClickListener(sizeSelectListener)
        middlingBtn!!.setOnClickListener(sizeSelectListener)
        largeBtn!!.setOnClickListener(sizeSelectListener)
        sizeBtns.add(smallBtn!!)
        sizeBtns.add(middlingBtn!!)
        sizeBtns.add(largeBtn!!)

        view.findViewById<TextView>(R.id.title).setText(R.string.sticky_note_editor_title)

        stickyNoteBg = view.findViewById(R.id.sticky_note_bg)
        //软键盘显示和隐藏需要做的操作
        SoftKeyBoardListener(activity).setListener(object : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
            @SuppressLint("RestrictedApi")
            override fun keyBoardShow(height: Int) {
                // Drawing is turned off while typing so touches reach the text box.
                brushDrawingView!!.setBrushDrawingMode(false)
                if (null == btnCollapse) {
                    // The collapse button is built only on the first keyboard show and reused
                    // after that.
                    btnCollapse = TextView(activity).apply {
                        width = DensityUtil.dip2px(activity, 30f)
                        this.height = DensityUtil.dip2px(activity, 30f)
                    }
                    // ConstraintSet addresses views by id, so the new view needs a generated one.
                    btnCollapse?.id = View.generateViewId()
                    btnCollapse?.setBackgroundResource(R.drawable.collapse)
                    inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    btnCollapse?.setOnClickListener {
                        // When nothing has focus, a new View stands in so there is still something
                        // to take a window token from.
                        val currentFocus = activity?.currentFocus ?: View(activity)
                        inputMethodManager?.hideSoftInputFromWindow(currentFocus.windowToken, 0)
                    }
                    val constraintSet = ConstraintSet()
                    // The view is added before clone so the cloned set contains it and can
                    // constrain it.
                    cl_root?.addView(btnCollapse)
                    constraintSet.clone(cl_root)
                    constraintSet.constrainWidth(btnCollapse!!.id, DensityUtil.dip2px(activity, 30f))
                    constraintSet.constrainHeight(btnCollapse!!.id, DensityUtil.dip2px(activity, 30f))
                    constraintSet.connect(btnCollapse!!.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, DensityUtil.dip2px(activity, 10f))
                    // The bottom margin is the keyboard height plus 10dp, which puts the button
                    // just above the keyboard. It is set once, so later shows reuse the height
                    // seen on the first show.
                    constraintSet.connect(btnCollapse!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, height + DensityUtil.dip2px(activity, 10f))
                    constraintSet.applyTo(cl_root)
                }
                btnCollapse?.visibility = View.VISIBLE
                // The size picker and bottom menu are hidden while the keyboard is up.
                sizeContainer!!.visibility = View.GONE
                val bottomView: View = this@StickyNoteFragment.view!!.findViewById<LinearLayout>(R.id.menu_layout)
                bottomView.visibility = View.GONE
            }

            @SuppressLint("RestrictedApi")
            override fun keyBoardHide(height: Int) {
                // When the keyboard hides, the drawing mode and toolbars are restored; the eraser
                // is applied again if it is the selected tool.
                brushDrawingView!!.setBrushDrawingMode(true)
                if (eraserTv!!.isSelected) {
                    brushDrawingView!!.brushEraser()
                }
                btnCollapse?.visibility = View.INVISIBLE
                // Clearing focus removes the text cursor once typing ends.
                editText?.clearFocus()
                sizeContainer!!.visibility = View.VISIBLE
                val bottomView: View = this@StickyNoteFragment.view!!.findViewById<LinearLayout>(R.id.menu_layout)
                bottomView.visibility = View.VISIBLE
            }
        })

        /**
         * fragment的参数
         **/
        if (arguments != null) {
            mImgTemplate = arguments!!.getSerializable("templateModel") as ImgTemplate?
            Glide.with(this).asDrawable()
                .load(mImgTemplate?.templateEditPic)
                .apply(RequestOptions.placeholderOf(R.drawable.loading))
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        stickyNoteBg!!.setBackgroundDrawable(resource)
                    }
                })

            //根据scale,重新布局便利贴的边框尺寸和便利贴文字的区域
            val mLP = stickyNoteBg!!.layoutParams
            var flp = FrameLayout.LayoutParams(mLP)
            flp.gravity = Gravity.CENTER
            var bgWidth: Int = ScreenUtils.getScreenWidth(activity)
            // The template's full width (frame width plus equal side insets) divided by the usable
            // screen width, which is the screen width less 30dp. For example, frameWidth 600 and
            // frameX 60 give 720; a 1080px screen less 90px gives 990, so scale is about 0.727.
            val scale: Double? = mImgTemplate?.imageFrame?.let { (it.frameWidth + 2 * mImgTemplate?.imageFrame!!.frameX) * 1.0 / (bgWidth * 1.0 - DensityUtil.dip2px(activity, 30f)) }
            // Template units are divided by scale to get pixels: in the example, 600 / 0.727 gives
            // 825, and 825 plus two insets of 82 fills the 990px.
            val imageWidth: Int = (mImgTemplate?.imageFrame?.frameWidth!! / scale!!).toInt()
            val imageHeight: Int = (mImgTemplate?.imageFrame?.frameHeight!! / scale!!).toInt()
            // imageTopLeft holds the scaled frameX and is used for the left and right margins;
            // imageBottomRight holds the scaled frameY and is used for the top and bottom margins.
            val imageTopLeft: Int = (mImgTemplate!!.imageFrame.frameX / scale!!).toInt()
            val imageBottomRight: Int = (mImgTemplate!!.imageFrame.frameY / scale!!).toInt()
            flp.width = imageWidth
            flp.height = imageHeight
            flp.leftMargin = imageTopLeft
            flp.rightMargin = imageTopLeft
            flp.topMargin = imageBottomRight
            flp.bottomMargin = imageBottomRight
            val textPS = editText!!.layoutParams
            var textLP = RelativeLayout.LayoutParams(textPS)
            // The edit frame is in the same template units as the image frame, so the same scale
            // applies.
            var textViewWidth = (mImgTemplate?.editFrame?.frameWidth!! / scale!!).toInt()
            var textViewHeight = (mImgTemplate?.editFrame?.frameHeight!! / scale!!).toInt()
            textLP.width = textViewWidth
            textLP.height = textViewHeight
            var textLeft = (mImgTemplate!!.editFrame.frameX / scale!!).toInt()
            var textTop = (mImgTemplate!!.editFrame.frameY / scale!!).toInt()
            // Subtracting the background's margins turns template coordinates into offsets inside
            // the note background.
            textLP.leftMargin = textLeft - imageTopLeft
            textLP.topMargin = textTop - imageBottomRight
            editText!!.layoutParams = textLP
            // The drawing view gets the same layout params as the text box, so strokes and text
            // cover exactly the same area.
            brushDrawingView!!.layoutParams = textLP
            stickyNoteBg!!.layoutParams = flp
            val paint = Paint()
            paint.textSize = ConvertUtils.dp2px(20f).toFloat()
            val fontMetrics = paint.fontMetrics
            // The number of 20dp lines that fit the text box height, truncated by toInt. For
            // example, a 500px box with 70px lines allows 7 lines.
            val nMax = textViewHeight / (fontMetrics.bottom - fontMetrics.top)
            editText!!.maxLines = nMax.toInt()
            sizeContainer = view.findViewById(R.id.sizeContainer)
            sizeContainer!!.visibility = View.GONE
        }
        // Brush is selected before changeSize so that the size goes to the brush, not the eraser.
        graffitiTv!!.isSelected = true
        changeSize(brushSizeIndex)
        brushDrawingView!!.setBrushDrawingMode(true)
        sizeContainer!!.visibility = View.VISIBLE
        // The text box stays disabled while drawing so touches go to the brush view; the keyboard
        // button enables it.
        editText!!.isEnabled = false

        mPrintArea = view.findViewById(R.id.printArea)

        /**
         * 便利贴文字输入的时候，输入区域大小固定，输入文字行数不能超过设定的maxLines
         */
        editText!!.addTextChangedListener(object : TextWatcher {
            // The last text that fit within maxLines, used to undo an edit that overflows.
            internal var currentText = ""
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // An edit that overflows the line limit is replaced with the last accepted text,
                // and the cursor moves to its end.
                if (editText!!.lineCount > editText!!.maxLines) {
                    editText!!.setText(currentText)
                    editText!!.setSelection(currentText.length)
                } else if (editText!!.lineCount <= editText!!.maxLines) {
                    currentText = s?.toString() ?: ""
                }
            }
        })
    }

    override fun saveIt() {
        // The toast is shown right after the call, without checking any result from it.
        saveToSystemGallery(mPrintArea!!)
        Toast.makeText(activity, getText(R.string.save_gallery_successful), Toast.LENGTH_SHORT).show()
    }

    override fun printView() {
        // The cursor is hidden so it does not show in the printed image; after a 100ms delay the
        // view is captured and the cursor is shown again.
        editText!!.isCursorVisible = false
        handler.postDelayed({
            printIt(mPrintArea!!)
            editText!!.isCursorVisible = true
        }, 100)
    }

    /**
     * Maps each size button to its index in sizeList and sizeBtns.
     */
    private val sizeSelectListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.smallBtn -> changeSize(0)
            R.id.middlingBtn -> changeSize(1)
            R.id.largeBtn -> changeSize(2)
            else -> {
            }
        }
    }

    private fun resetToolsView() {
        graffitiTv!!.isSelected = false
        eraserTv!!.isSelected = false
    }

    private fun resetSizeView() {
        smallBtn!!.isSelected = false
        middlingBtn!!.isSelected = false
        largeBtn!!.isSelected = false
    }

    /**
     * currentIndex must be 0 to 2. If the brush is selected, it sets the brush size; otherwise it
     * sets the eraser size and switches the view into eraser mode. In both cases the button at
     * that index is highlighted and the index is stored for the active tool.
     */
    private fun changeSize(currentIndex: Int) {
        if (graffitiTv!!.isSelected) {
            val size = sizeList[currentIndex]
            brushDrawingView!!.brushSize = ConvertUtils.dp2px(size).toFloat()
            resetSizeView()
            sizeBtns[currentIndex].isSelected = true
            brushSizeIndex = currentIndex
        } else {
            val size: Float = sizeList[currentIndex]
            brushDrawingView!!.setBrushEraserSize(ConvertUtils.dp2px(size).toFloat())
            brushDrawingView!!.brushEraser()
            resetSizeView()
            sizeBtns[currentIndex].isSelected = true
            eraserSizeIndex = currentIndex
        }
    }

    /**
     * Handles the tool buttons, undo, redo and the keyboard button.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.graffitiTv -> {
                // Tool buttons clear both selections before setting their own, so exactly one tool
                // is selected when changeSize runs.
                resetToolsView()
                graffitiTv!!.isSelected = true
                changeSize(brushSizeIndex)
                brushDrawingView!!.setBrushDrawingMode(true)
                sizeContainer!!.visibility = View.VISIBLE
                editText!!.isEnabled = false
            }
            R.id.eraserTv -> {
                resetToolsView()
                eraserTv!!.isSelected = true
                // eraserTv is already selected here and graffitiTv is cleared, so changeSize takes
                // its eraser branch.
                changeSize(eraserSizeIndex)
                brushDrawingView!!.brushEraser()
                sizeContainer!!.visibility = View.VISIBLE
                editText!!.isEnabled = false
            }
            R.id.revokeTv -> {
                // undo returns false when nothing more can be undone; the undo button is then
                // disabled and redo enabled.
                val redo = brushDrawingView!!.undo()
                if (!redo) {
                    revokeTv!!.isEnabled = false
                    revokeCancelTv!!.isEnabled = true
                }
            }
            R.id.revokeCancelTv -> {
                // Works the same way for redo: when redo returns false, redo is disabled and undo
                // re-enabled.
                val redo = brushDrawingView!!.redo()
                if (!redo) {
                    revokeCancelTv!!.isEnabled = false
                    revokeTv!!.isEnabled = true
                }
            }
            // Makes the text box editable, stops drawing, focuses the text box and opens the
            // keyboard; the keyboard-show callback then hides the toolbars.
            R.id.keyboardTv -> {
                editText!!.isEnabled = true
                brushDrawingView!!.setBrushDrawingMode(false)
                editText!!.isFocusable = true
                editText!!.isFocusableInTouchMode = true
                editText!!.requestFocus()
                showSoftInput(editText!!)
            }
        }
    }
}
