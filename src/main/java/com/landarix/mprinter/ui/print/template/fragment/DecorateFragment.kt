/*
 * Builds a sticky-note editor screen from an ImgTemplate. Glide fetches the template image, which
 * is cut into top, middle and bottom bands around the template's edit frame. The bands become the
 * backgrounds of two spacer TextViews and the EditText, so the typed note sits inside the edit
 * region. Template pixel sizes become screen pixels by dividing by one ratio: the template's full
 * width over the screen width less 30dp. Keyboard callbacks manage a floating collapse button, two
 * text watchers scroll and cap the lines, and saving or printing hands the print_area view to the
 * base class.
 */
package com.landarix.mprinter.ui.print.template.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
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
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.landarix.fastcamera.utils.ScreenUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.ImgTemplate
import com.landarix.mprinter.utils.BitmapCut
import com.landarix.mprinter.utils.DensityUtil
import com.landarix.mprinter.utils.SoftKeyBoardListener

/**
 *  便利贴
 */
class DecorateFragment : BaseTemplateFragment() {

    companion object {
        /**
         * Stores the template under the "templateModel" key, which initView reads back from the
         * arguments, so the key must match in both places.
         */
        fun newBundle(model: ImgTemplate): Bundle {
            val bundle = Bundle()
            bundle.putSerializable("templateModel", model)
            return bundle
        }
    }

    private var mEditText: EditText? = null
    private var mContent = ""
    private var mPrintArea: View? = null
    var mImgTemplate: ImgTemplate? = null
    /**
     * topHeight and bottomHeight first hold band heights in template pixels while the image is
     * cropped, then are overwritten with their on-screen heights.
     */
    var topHeight = 0
    var bottomHeight = 0
    var drawableTop: Bitmap? = null
    var drawableCenter: Bitmap? = null
    var drawableBottom: Bitmap? = null
    /**
     * Root container that receives the collapse button at runtime.
     */
    internal var cl_root: FrameLayout? = null
    internal var btnCollapse: TextView? = null
    /**
     * Fetched only when the collapse button is first created.
     */
    internal var inputMethodManager: InputMethodManager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_decorate, container, false)
    }

    override fun initView(view: View) {
        super.initView(view)
        cl_root = view.findViewById<View>(R.id.cl_root) as FrameLayout
        val titleTv = view.findViewById<TextView>(R.id.header_content_title)
        titleTv.setText(R.string.decorate_note_editor_title)
        val printArea = view.findViewById<View>(R.id.sticky_note_bg)
        mEditText = view.findViewById<EditText>(R.id.sticky_note_et_content)

        // All template-driven sizing lives in this block; without arguments the print area and
        // EditText keep their XML sizes.
        arguments?.run {
            mImgTemplate = this.getSerializable("templateModel") as ImgTemplate?
            Glide.with(this@DecorateFragment).asBitmap().load(mImgTemplate?.templateEditPic).apply(RequestOptions.placeholderOf(R.drawable.loading)).into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Example: imageFrame.frameY 50, frameHeight 600 and editFrame.frameY 150,
                    // frameHeight 300 give a 100px top band, a 300px centre band and a bottom band
                    // of 600-300+50-150 = 200px. The last ImageCrop argument grows by each band:
                    // 0, 100, then 400.
                    topHeight = mImgTemplate!!.editFrame.frameY - mImgTemplate!!.imageFrame.frameY
                    drawableTop = BitmapCut.ImageCrop(resource, mImgTemplate!!.imageFrame.frameWidth, topHeight, 0)
                    drawableCenter = BitmapCut.ImageCrop(resource, mImgTemplate!!.imageFrame.frameWidth, mImgTemplate!!.editFrame.frameHeight, mImgTemplate!!.editFrame.frameY - mImgTemplate!!.imageFrame.frameY)
                    bottomHeight = mImgTemplate!!.imageFrame.frameHeight - mImgTemplate!!.editFrame.frameHeight + mImgTemplate!!.imageFrame.frameY - mImgTemplate!!.editFrame.frameY
                    drawableBottom = BitmapCut.ImageCrop(resource, mImgTemplate!!.imageFrame.frameWidth, bottomHeight, mImgTemplate!!.editFrame.frameY - mImgTemplate!!.imageFrame.frameY + mImgTemplate!!.editFrame.frameHeight)
                    val bd1 = BitmapDrawable(drawableTop)
                    val bd2 = BitmapDrawable(drawableCenter)
                    val bd3 = BitmapDrawable(drawableBottom)
                    val screenWidth = ScreenUtils.getScreenWidth(activity)
                    var width: Double? = null
                    if (mImgTemplate != null && mImgTemplate!!.imageFrame != null) {
                        // Same ratio as below: the template width plus both side margins, over the
                        // screen width less 30dp.
                        width = (mImgTemplate!!.imageFrame.frameWidth + 2 * mImgTemplate!!.imageFrame.frameX) * 1.0 / (screenWidth * 1.0 - DensityUtil.dip2px(activity, 30f))
                    }
                    // Dividing by the ratio turns template pixels into screen pixels; with ratio
                    // 640/990 a 100px top band becomes 154px.
                    topHeight = (topHeight / width!!).toInt()
                    bottomHeight = (bottomHeight / width!!).toInt()

                    val ll_tv_top = getView()!!.findViewById<TextView>(R.id.tv_top)
                    // Copying the existing params keeps the XML width and weights, so only the
                    // height changes.
                    val params = LinearLayout.LayoutParams(ll_tv_top.layoutParams)
                    params.height = topHeight
                    getView()!!.findViewById<TextView>(R.id.tv_top).layoutParams = params

                    val ll_tv_bottom = getView()!!.findViewById<TextView>(R.id.tv_bottom)
                    val lp_tv_bottom = LinearLayout.LayoutParams(ll_tv_bottom.layoutParams)
                    lp_tv_bottom.height = bottomHeight
                    getView()!!.findViewById<TextView>(R.id.tv_bottom).layoutParams = lp_tv_bottom
                    getView()!!.findViewById<TextView>(R.id.tv_top).setBackgroundDrawable(bd1)
                    mEditText!!.setBackgroundDrawable(bd2)
                    getView()!!.findViewById<TextView>(R.id.tv_bottom).setBackgroundDrawable(bd3)
                }
            })
            // Centres the print area and sizes it and its margins from the template's image frame.
            val rlp = FrameLayout.LayoutParams(printArea!!.layoutParams)
            rlp.gravity = Gravity.CENTER
            val screenWidth = ScreenUtils.getScreenWidth(activity)
            var width: Double? = null
            if (mImgTemplate?.imageFrame != null) {
                // Example: frameWidth 600 and frameX 20 on a 1080px screen, with dip2px giving 90
                // for 30dp, yield 640/990 ≈ 0.646.
                width = (mImgTemplate?.imageFrame!!.frameWidth + 2 * mImgTemplate?.imageFrame!!.frameX) * 1.0 / (screenWidth * 1.0 - DensityUtil.dip2px(activity, 30f))
            }
            // With that ratio the image is 600*990/640 = 928px wide and the side margin is
            // 20*990/640 = 30px.
            val imgWidth = (mImgTemplate?.imageFrame!!.frameWidth / width!!).toInt()
            val imgPadding = (mImgTemplate!!.imageFrame.frameX / width!!).toInt()
            val topMargin = (mImgTemplate!!.imageFrame.frameY / width!!).toInt()
            rlp.width = imgWidth
            rlp.leftMargin = imgPadding
            rlp.rightMargin = imgPadding
            rlp.topMargin = topMargin
            // The bottom margin reuses the image frame's top offset.
            rlp.bottomMargin = topMargin
            printArea.layoutParams = rlp
            val lp_edittext = LinearLayout.LayoutParams(mEditText!!.layoutParams)
            // Edit-frame x offset in screen pixels. Subtracting imgPadding gives the text inset
            // from the print area's own edge. For example, frameX 80 gives 123 - 30 = 93px of left
            // and right padding.
            val editeRect = (mImgTemplate!!.editFrame.frameX / width!!).toInt()
            val editFrameHeight = if (mImgTemplate != null && mImgTemplate!!.editFrame != null) mImgTemplate!!.editFrame.frameHeight else null
            val editheight = (editFrameHeight!! / width!!).toInt()
            // A minimum rather than a fixed height, so the centre band fills the edit frame when
            // empty and the field can still grow with text.
            mEditText!!.minimumHeight = editheight
            mEditText!!.setPadding(editeRect - imgPadding, 0, editeRect - imgPadding, 0)
            mEditText!!.layoutParams = lp_edittext
        }


        mEditText!!.setText(mContent)
        mEditText!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mEditText!!.setFocusable(true)
                mEditText!!.setFocusableInTouchMode(true)
            }
        })

        mPrintArea = view.findViewById(R.id.print_area)
        mEditText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            // Once the text passes five lines, keeps the end of the text in view by scrolling the
            // surrounding ScrollView to the bottom.
            override fun afterTextChanged(editable: Editable?) {
                if (mEditText!!.getLineCount() > 5) {
                    getView()!!.findViewById<ScrollView>(R.id.scroll_view).fullScroll(ScrollView.FOCUS_DOWN)
                }
            }
        })
        // Handler() binds to the calling thread's looper, here the main thread, so the delayed
        // scroll runs on the UI thread.
        mEditText!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // wait for the soft keyboard before scrolling to the end
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        if (mEditText!!.getLineCount() > 5) {
                            getView()!!.findViewById<ScrollView>(R.id.scroll_view).fullScroll(ScrollView.FOCUS_DOWN)
                        }
                    }
                }, 300)

            }
        })
        val manager = SoftKeyBoardListener(activity)
        manager!!.setListener(object : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
            @SuppressLint("RestrictedApi")
            override fun keyBoardShow(height: Int) {
                // The button is created once, so its bottom margin uses the keyboard height from
                // the first show only; later shows just make it visible.
                if (btnCollapse == null) {
                    btnCollapse = TextView(activity)
                    btnCollapse!!.width = (DensityUtil.dip2px(activity, 30f))
                    btnCollapse!!.height = (DensityUtil.dip2px(activity, 30f))
                    btnCollapse!!.id = View.generateViewId()
                    btnCollapse!!.setBackgroundResource(R.drawable.collapse)
                    inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    btnCollapse!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Hiding the soft input needs a window token, so a new View stands in
                            // when nothing has focus.
                            var currentFocus: View? = activity?.currentFocus
                            if (currentFocus == null)
                                currentFocus = View(activity)
                            inputMethodManager?.hideSoftInputFromWindow(currentFocus.windowToken, 0)
                        }

                    })
                    val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams(
                            DensityUtil.dip2px(activity, 30f),
                            DensityUtil.dip2px(activity, 30f))
                    )
                    layoutParams.gravity = Gravity.END or Gravity.BOTTOM
                    // Places the button 10dp above the reported keyboard height from the screen's
                    // bottom edge.
                    layoutParams.bottomMargin = height + (DensityUtil.dip2px(activity, 10f))
                    layoutParams.rightMargin = (DensityUtil.dip2px(activity, 10f))
                    btnCollapse!!.layoutParams = layoutParams
                    cl_root?.addView(btnCollapse)
                }
                btnCollapse!!.visibility = View.VISIBLE
            }

            @SuppressLint("RestrictedApi")
            override fun keyBoardHide(height: Int) {
                if (btnCollapse != null)
                    // INVISIBLE keeps the button attached, ready for the next keyboardShow.
                    btnCollapse!!.visibility = View.INVISIBLE
                if (mEditText != null)
                    // Drops focus from the note when the keyboard closes.
                    mEditText!!.clearFocus()
            }
        })
        mEditText!!.addTextChangedListener(object : TextWatcher {
            // Last text that fitted within maxLines, used to undo an over-long edit.
            internal var currentText = ""
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                val lineCount = mEditText!!.lineCount
                // An edit that pushes the text past maxLines is replaced by the last accepted text
                // with the cursor at its end. A paste that adds several lines is therefore dropped
                // whole.
                if (lineCount > mEditText!!.maxLines) {
                    mEditText!!.setText(currentText)
                    mEditText!!.setSelection(currentText.length)
                } else if (lineCount <= mEditText!!.maxLines) {
                    currentText = editable?.toString() ?: ""
                }
            }
        })
    }

    override fun saveIt() {
        // The toast is shown as soon as saveToSystemGallery returns.
        saveToSystemGallery(mPrintArea!!)
        Toast.makeText(activity, getText(R.string.save_gallery_successful), Toast.LENGTH_SHORT).show()
    }

    override fun printView() {
        // The cursor is hidden while printIt renders mPrintArea, so it does not appear in the
        // printed image, and is shown again afterwards.
        mEditText!!.setCursorVisible(false)
        printIt(mPrintArea!!)
        mEditText!!.setCursorVisible(true)
    }
}
