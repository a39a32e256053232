package com.landarix.mprinter.ui.print.template.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daimajia.swipe.util.Attributes
import com.landarix.fastcamera.utils.ScreenUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.ImgTemplate
import com.landarix.mprinter.interfaces.OnItemClickListener
import com.landarix.mprinter.ui.print.template.fragment.adapter.TodoNoteAdapter
import com.landarix.mprinter.utils.BitmapCut
import com.landarix.mprinter.utils.DensityUtil
import com.landarix.mprinter.utils.SoftKeyBoardListener

import java.util.ArrayList

import jp.wasabeef.recyclerview.animators.FadeInLeftAnimator

class TodoNoteFragment : BaseTemplateFragment() {

    private var btnCollapse: TextView? = null

    private var edit_text: EditText? = null

    private var dialogContainer: View? = null
    /**
     * Obtained in initView and used only by the collapse button to hide the soft keyboard.
     */
    var inputMethodManager: InputMethodManager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_todo_note, container, false)
    }

    private var recyclerView: RecyclerView? = null
    var centerHeight: Int = 0
    var bottomHeight: Int = 0
    /**
     * topHeight and bottomHeight first hold slice heights in template pixels. The Glide callback
     * then overwrites them with on-screen heights by dividing by the scale ratio.
     */
    var topHeight: Int = 0
    //当前编辑的模版
    var mImgTemplate: ImgTemplate? = null
    /**
     * The three slices of the template bitmap stay null until the Glide callback fills them.
     */
    var drawableTop: Bitmap? = null
    var drawableCenter: Bitmap? = null
    var drawableBottom: Bitmap? = null

    override fun initView(view: View) {
        super.initView(view)
        btnCollapse = view.findViewById<TextView>(R.id.btn_collapse)
        edit_text = view.findViewById<View>(R.id.edit_text) as EditText
        dialogContainer = view.findViewById(R.id.dialog_container)

        val dialogTitle = view.findViewById<View>(R.id.dialog_title) as TextView
        dialogTitle.setText(R.string.todo_note_eidtor_title)
        recyclerView = view.findViewById(R.id.todo_note_recycler_view)
        recyclerView!!.setLayoutManager(LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false))
        adapter = TodoNoteAdapter(R.layout.cell_todo, mList)
        // Rows added to the list animate in by fading from the left.
        val animator = FadeInLeftAnimator()
        recyclerView!!.setItemAnimator(animator)
        recyclerView!!.setAdapter(adapter)
        // Single mode lets only one swiped-open row exist at a time in the swipe adapter.
        adapter!!.setMode(Attributes.Mode.Single)
        inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (btnCollapse != null) {
            // hideSoftInputFromWindow needs a view for its window token, so a fresh View stands in
            // when nothing in the activity has focus.
            btnCollapse!!.setOnClickListener {
                var curFocus = activity?.getCurrentFocus()
                if (curFocus == null) {
                    curFocus = View(activity)
                }
                inputMethodManager?.hideSoftInputFromWindow(curFocus.windowToken, 0)
            }
        }
        if (adapter != null) {
            // Tapping a row copies its text into the edit box and puts the cursor at the end. It
            // also records the row in editorPosition, so the next confirm replaces that row
            // instead of appending.
            adapter!!.setListener(object : OnItemClickListener {
                override fun onClick(position: Int) {
                    edit_text?.setText(mList[position])
                    edit_text!!.setSelection(edit_text!!.text.length)
                    editorPosition = position
                }
            })
        }

        // 便签背景图片
        var view1: View? = view.findViewById(R.id.sticky_note_bg)

        if (arguments != null) {
            // The key must match the one written by newBundle in the companion object.
            mImgTemplate = arguments!!.getSerializable("templateModel") as ImgTemplate?
            Glide.with(this)
                    .asBitmap()
                    .load(mImgTemplate?.templateEditPic)
                    .apply(RequestOptions.placeholderOf(R.drawable.loading))
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            // Example: imageFrame.frameY 40, frameHeight 800, editFrame.frameY
                            // 140, frameHeight 500. The top slice is 100 px high from offset 0,
                            // and the center slice is 500 px from offset 100.
                            topHeight = (mImgTemplate!!.editFrame.frameY - mImgTemplate!!.imageFrame.frameY)
                            drawableTop = BitmapCut.ImageCrop(resource, mImgTemplate!!.imageFrame.frameWidth, topHeight, 0)

                            drawableCenter = BitmapCut.ImageCrop(resource, mImgTemplate!!.imageFrame.frameWidth, (mImgTemplate!!.editFrame.frameHeight), (mImgTemplate!!.editFrame.frameY - mImgTemplate!!.imageFrame.frameY))

                            // Same example: (800 - 500) + 40 - 140 = 200 px, taken from offset 100
                            // + 500 = 600. The three slices therefore stack to the full 800 px
                            // image height.
                            bottomHeight = (mImgTemplate!!.imageFrame.frameHeight - mImgTemplate!!.editFrame.frameHeight) + mImgTemplate!!.imageFrame.frameY - mImgTemplate!!.editFrame.frameY
                            drawableBottom = BitmapCut.ImageCrop(resource, mImgTemplate!!.imageFrame.frameWidth, (bottomHeight), (mImgTemplate!!.editFrame.frameY - mImgTemplate!!.imageFrame.frameY + mImgTemplate!!.editFrame.frameHeight))

                            val d1 = BitmapDrawable(drawableTop)
                            val d2 = BitmapDrawable(drawableCenter)
                            val d3 = BitmapDrawable(drawableBottom)

                            var screenWidth = ScreenUtils.getScreenWidth(activity)

                            var ww: Double? = null

                            if (mImgTemplate != null && mImgTemplate?.imageFrame != null) {
                                // ww is template pixels per screen pixel, with the whole template
                                // width (frame plus a frameX margin each side) mapped onto the
                                // screen width less 30dp. Example: frameX 20, frameWidth 455 on a
                                // 1080 px screen where 30dp is 90 px gives 495 / 990 = 0.5.
                                ww = (mImgTemplate!!.imageFrame.frameWidth + 2 * mImgTemplate!!.imageFrame.frameX) * 1.0 / (screenWidth * 1.0 - DensityUtil.dip2px(activity, 30.0f))
                            }
                            // With ww 0.5, a 100 px top slice becomes a 200 px tall spacer, and a
                            // 200 px bottom slice becomes 400 px.
                            topHeight = (topHeight / ww!!).toInt()
                            bottomHeight = (bottomHeight / ww).toInt()

                            // The existing params are copied so that only the height changes and
                            // the other layout settings are kept.
                            val layoutParamsTop = LinearLayout.LayoutParams(this@TodoNoteFragment.view!!.findViewById<TextView>(R.id.tv_top).layoutParams)
                            layoutParamsTop.height = topHeight
                            this@TodoNoteFragment.view!!.findViewById<TextView>(R.id.tv_top).layoutParams = layoutParamsTop
                            val layoutParamsBottom = LinearLayout.LayoutParams(this@TodoNoteFragment.view!!.findViewById<TextView>(R.id.tv_bottom).layoutParams)
                            layoutParamsBottom.height = bottomHeight
                            this@TodoNoteFragment.view!!.findViewById<TextView>(R.id.tv_bottom).layoutParams = layoutParamsBottom

                            this@TodoNoteFragment.view!!.findViewById<TextView>(R.id.tv_top).setBackgroundDrawable(d1)
                            // The middle slice sits behind the list rows, so the list area shows
                            // the template's editable region.
                            recyclerView!!.setBackgroundDrawable(d2)
                            this@TodoNoteFragment.view!!.findViewById<TextView>(R.id.tv_bottom).setBackgroundDrawable(d3)
                        }
                    })

            // This block runs at once, before the Glide callback, so the background frame is sized
            // even while the placeholder image shows. It recomputes the same ww ratio.
            run {
                val layoutParams = view1!!.getLayoutParams() as ViewGroup.LayoutParams
                val params = FrameLayout.LayoutParams(layoutParams)

                var screenWidth = ScreenUtils.getScreenWidth(activity)


                var ww: Double? = null

                if (mImgTemplate != null && mImgTemplate?.imageFrame != null) {
                    ww = (mImgTemplate!!.imageFrame.frameWidth + 2 * mImgTemplate!!.imageFrame.frameX) * 1.0 / (screenWidth * 1.0 - DensityUtil.dip2px(activity, 30.0f))
                }


                // With ww 0.5 and frameX 20, the left and right margins become 40 px, and a frameY
                // of 40 gives 80 px top and bottom margins.
                var leftMargin = (mImgTemplate!!.imageFrame.frameX / ww!!).toInt()
                var topMargin = (mImgTemplate!!.imageFrame.frameY / ww!!).toInt()
                var w = mImgTemplate?.imageFrame?.frameWidth?.div(ww!!)
                var h = mImgTemplate?.imageFrame?.frameHeight?.div(ww!!)

                // Width 455 / 0.5 = 910 px. Together with the two 40 px margins this fills the 990
                // px span used as the ratio's denominator.
                params.width = w!!.toInt()
                params.leftMargin = leftMargin
                params.rightMargin = leftMargin
                params.topMargin = topMargin
                params.bottomMargin = topMargin

                view1.layoutParams = params

                val layoutParamsRv = recyclerView!!.getLayoutParams() as ViewGroup.LayoutParams
                val paramsRv = LinearLayout.LayoutParams(layoutParamsRv)
                val sx = (mImgTemplate!!.editFrame.frameX / ww!!).toInt()
                val sw = (mImgTemplate?.editFrame?.frameWidth?.div(ww!!))!!.toInt()
                // The list's minimum height is the scaled edit frame width.
                recyclerView!!.setMinimumHeight(sw)

                // Horizontal padding is the editFrame offset measured from the background's left
                // edge. Example: editFrame.frameX 60 gives sx 120, and 120 - 40 = 80 px padding
                // each side.
                recyclerView!!.setPadding(sx - leftMargin, 0, sx - leftMargin, 0)
                recyclerView!!.layoutParams = paramsRv
                adapter?.setUrl(mImgTemplate?.templateEditIcon)
            }
        }

        mPrintArea = view.findViewById<View>(R.id.print_area)
        // The confirm button either appends a new entry or commits an edit, depending on
        // editorPosition.
        this@TodoNoteFragment.view!!.findViewById<TextView>(R.id.confirm).setOnClickListener {
            val data = edit_text?.getText().toString()
            // -1 means no row is being edited, so the text is added as a new entry. Empty input is
            // refused with a toast.
            if (editorPosition == -1) {
                if (TextUtils.isEmpty(data)) {
                    ToastUtils.showShort(R.string.edittext_text_is_null)
                } else {
                    edit_text?.setText("")
                    mList.add(data)
                    recyclerView!!.smoothScrollToPosition(adapter!!.itemCount - 1)
                    // Beyond five rows, the outer NestedScrollView is also scrolled to the bottom
                    // so the new row comes into view.
                    if (adapter!!.itemCount > 5) {
                        this@TodoNoteFragment.view!!.findViewById<NestedScrollView>(R.id.scroll_view).fullScroll(View.FOCUS_DOWN)
                    }
                    edit_text?.requestFocus()
                }
            } else {
                // The text replaces the tapped row, and editorPosition returns to -1 so that the
                // following confirm appends again.
                edit_text?.setText("")
                mList[editorPosition] = data
                adapter!!.notifyDataSetChanged()
                editorPosition = -1
            }

            adapter!!.notifyDataSetChanged()

        }

        // 监听软键盘打开和关闭
        SoftKeyBoardListener(activity as Activity?).setListener(object : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
            @SuppressLint("RestrictedApi")
            override fun keyBoardHide(height: Int) {
                // The collapse button only shows while the soft keyboard is open.
                btnCollapse?.setVisibility(View.INVISIBLE)
            }

            @SuppressLint("RestrictedApi")
            override fun keyBoardShow(height: Int) {
                btnCollapse?.setVisibility(View.VISIBLE)
            }
        })
    }

    private var adapter: TodoNoteAdapter? = null

    override fun onResume() {
        super.onResume()

        // 延迟让输入框获取焦点并弹出软键盘
        val view = view
        // The 200 ms delay lets the view finish attaching before the edit box takes focus and
        // showSoftInput is called on it.
        view?.postDelayed(object : Runnable {
            override fun run() {
                edit_text?.requestFocus()
                val text = edit_text
                if (text != null) {
                    showSoftInput(text)
                }
            }
        }, 200.toLong())
    }

    /**
     * 根据软键盘状态显示或隐藏对话框容器
     */
    protected fun keyboardIsShow(isShow: Boolean) {
        // GONE rather than INVISIBLE, so the hidden container also gives up its layout space.
        if (isShow) {
            dialogContainer!!.visibility = View.VISIBLE
        } else {
            dialogContainer!!.visibility = View.GONE
        }
    }

    val mList = ArrayList<String>()
    private var mPrintArea: View? = null

    /**
     * An index into mList for the row being edited, or -1 when the next confirm should append.
     */
    private var editorPosition = -1

    inner class TodoAdapter(layoutResId: Int, data: List<TodoItem>) : BaseQuickAdapter<TodoItem, BaseViewHolder>(layoutResId, data) {

        override fun convert(helper: BaseViewHolder, item: TodoItem) {
            helper.setText(R.id.text, item.title)
            helper.setBackgroundRes(R.id.icon, item.imageResource)
        }
    }

    inner class TodoItem(var title: String, var imageResource: Int)

    override fun saveIt() {
        /**
         * mPrintArea is assigned in initView. The !! throws if saving is requested before the view
         * is set up.
         */
        saveToSystemGallery(mPrintArea!!)
        Toast.makeText(activity, getText(R.string.save_gallery_successful), Toast.LENGTH_SHORT).show()
    }

    override fun printView() {
        printIt(mPrintArea!!)
    }

    companion object {

        /**
         * Packs the template under the key that initView reads back with getSerializable.
         */
        fun newBundle(date: ImgTemplate): Bundle {
            val args = Bundle()
            args.putSerializable("templateModel", date)
            return args
        }
    }
}
