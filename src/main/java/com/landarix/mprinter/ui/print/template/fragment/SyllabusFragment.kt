/*
 * Shows a syllabus template as a background picture with a grid of editable title cells laid over
 * it. initView reads the ImgTemplate from the arguments and scales its pixel frames to the screen
 * width. It fills the adapter with one Model per cell and loads the template's edit picture as the
 * background. Two taps on a cell in quick succession select it and open a bottom dialog whose save
 * button writes the text into that cell's Model. Keyboard callbacks add or show a collapse button
 * and dismiss the dialog, while printView and saveIt output the print area.
 */
package com.landarix.mprinter.ui.print.template.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.landarix.fastcamera.utils.ScreenUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.ImgTemplate
import com.landarix.mprinter.ui.print.template.widget.GridViewDividingLine
import com.landarix.mprinter.utils.DensityUtil
import com.landarix.mprinter.utils.SoftKeyBoardListener

import top.limuyang2.ldialog.LDialog
import top.limuyang2.ldialog.base.BaseLDialog
import top.limuyang2.ldialog.base.ViewHandlerListener
import top.limuyang2.ldialog.base.setOnClickListener

class SyllabusFragment : BaseTemplateFragment() {

    private var mPrintArea: View? = null
    private var mGridView: GridViewDividingLine? = null
    /**
     * Time of the last grid tap that did not open the editor; only the non-editing branch of the
     * item click listener updates it.
     */
    private var lastTapTime: Long = 0
    /**
     * Index of the cell being edited; the dialog pre-fills from this index and its save button
     * writes back to it.
     */
    private var currentPosition: Int = 0
    /**
     * Used by printView to run the print call after a fixed delay.
     */
    internal val handler = Handler()
    private var mAdapter: GridViewAdapter? = null
    var mImgTemplate: ImgTemplate? = null
    /**
     * The open title editor. keyBoardShow reads its view height for the collapse button margin,
     * and keyBoardHide dismisses it.
     */
    private var dialogF: LDialog? = null
    var bgView: FrameLayout? = null
    private var re_root: RelativeLayout? = null
    /**
     * Stays null until the keyboard first shows, when keyBoardShow creates it and adds it to
     * re_root.
     */
    private var btnCollapse: TextView? = null
    var inputMethodManager: InputMethodManager? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_syllabus, container, false)
    }

    override fun initView(view: View) {
        super.initView(view)
        re_root = view.findViewById(R.id.re_root)
        view.findViewById<TextView>(R.id.nav_title).setText(R.string.syllabus_editor_title)
        inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        btnCollapse?.setOnClickListener {
            val activity = activity
            // 隐藏软键盘
            var view2: View? = null
            if (activity != null)
                view2 = activity.currentFocus
            if (view2 == null)
                // Falls back to a new View when nothing has focus, so there is a view to take a
                // window token from.
                view2 = View(activity)
            inputMethodManager?.hideSoftInputFromWindow(
                view2.windowToken,
                0
            )
        }
        bgView = view.findViewById<FrameLayout>(R.id.sticky_note_bg)
        mGridView = view.findViewById(R.id.grid_view)
        mAdapter = GridViewAdapter()
        mGridView!!.adapter = mAdapter
        mGridView!!.setOnItemClickListener { parent, view, position, id ->
            val curTapTime = System.currentTimeMillis()
            val delta = curTapTime - lastTapTime

            // a second tap shortly after the first one opens the title editor
            if (delta in 51..599) {

                // Clears every cell before marking the tapped one, so at most one cell shows as
                // selected through getView.
                for (model in mAdapter!!.data) {
                    model.isSelected = false
                }
                mAdapter!!.data[position].isSelected = true
                currentPosition = position
                mAdapter!!.notifyDataSetChanged()

                dialogF = LDialog.init(childFragmentManager)
                    .setLayoutRes(R.layout.ldialog_edittext)
                    .setWidthScale(1.0f)
                    .setGravity(Gravity.BOTTOM)

                    .setViewHandlerListener(object : ViewHandlerListener() {
                        override fun convertView(
                            holder: top.limuyang2.ldialog.base.ViewHolder,
                            dialog: BaseLDialog<*>
                        ) {
                            val editText = holder.getView<EditText>(R.id.edit_text)
                            // Checks that the index is inside the list before pre-filling; the
                            // cursor is then placed after the existing text.
                            if (mAdapter!!.data.size > currentPosition) {
                                editText.setText(mAdapter!!.data[currentPosition].title)
                                editText.setSelection(editText.text.length)
                            }
                            holder.setOnClickListener(R.id.btn_save, View.OnClickListener {
                                // Writes to whatever currentPosition holds when Save is pressed,
                                // then redraws the grid and closes the dialog.
                                mAdapter!!.data[currentPosition].title = editText.text.toString()
                                mAdapter!!.notifyDataSetChanged()
                                dialog.dismiss()
                            })
                        }
                    })
                    .setNeedKeyboardEditTextId(R.id.edit_text)
                    .show() as LDialog
                // The no-title bottom style is set on the dialog after show has been called.
                dialogF?.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomDialog)
            } else
                lastTapTime = System.currentTimeMillis()
        }
        SoftKeyBoardListener(activity).setListener(object :
            SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
            @SuppressLint("RestrictedApi")
            override fun keyBoardShow(height: Int) {
                // Builds the button only on the first keyboard show; later shows only make it
                // visible again.
                if (btnCollapse == null) {
                    btnCollapse = TextView(activity)
                    btnCollapse!!.width = DensityUtil.dip2px(activity, 30f)
                    btnCollapse!!.height = DensityUtil.dip2px(activity, 30f)
                    btnCollapse!!.id = View.generateViewId()
                    btnCollapse!!.setBackgroundResource(R.drawable.collapse)
                    inputMethodManager =
                            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    btnCollapse!!.setOnClickListener {
                        val activity = activity
                        // 隐藏软键盘
                        var view2: View? = null
                        if (activity != null)
                            view2 = activity.currentFocus
                        if (view2 == null)
                            view2 = View(activity)
                        inputMethodManager?.hideSoftInputFromWindow(
                            view2!!.windowToken,
                            0
                        )
                    }
                    val layoutParams = RelativeLayout.LayoutParams(
                        DensityUtil.dip2px(
                            activity,
                            30f
                        ), DensityUtil.dip2px(activity, 30f)
                    )
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

                    // keep the button above both the keyboard and the edit dialog
                    val marginBatButtom = height + DensityUtil.dip2px(activity, 10f) + dialogF?.view!!.height
                    layoutParams.bottomMargin = marginBatButtom
                    layoutParams.rightMargin = DensityUtil.dip2px(activity, 10.0f)
                    btnCollapse!!.layoutParams = layoutParams
                    re_root?.addView(btnCollapse)
                }
                btnCollapse!!.visibility = View.VISIBLE
            }

            @SuppressLint("RestrictedApi")
            override fun keyBoardHide(height: Int) {
                // INVISIBLE keeps the button in the layout for the next show, and the editor is
                // closed whenever the keyboard goes away.
                btnCollapse?.visibility = View.INVISIBLE
                if (dialogF != null)
                    dialogF!!.dismiss()

            }
        })
        val bundle = arguments
        if (bundle != null) {

            // Reads the same key that newBundle writes.
            mImgTemplate = bundle.getSerializable("templateModel") as ImgTemplate?
            val layoutParams = bgView!!.layoutParams
            val bgLayoutParams = FrameLayout.LayoutParams(layoutParams)
            bgLayoutParams.gravity = Gravity.CENTER
            val screenWidth = ScreenUtils.getScreenWidth(activity)

            // ratio between template pixels and screen pixels
            val scaling =
                ((mImgTemplate?.imageFrame?.frameWidth!! + 2 * mImgTemplate?.imageFrame?.frameX!!) * 1.0 / (screenWidth * 1.0 - DensityUtil.dip2px(
                    activity,
                    30f
                )))
            // Continuing the example: the width becomes 916 and the side margins become 36 each.
            // That gives 988 px, which fits within the 990 px available after truncation.
            val pictureWidth = (mImgTemplate!!.imageFrame?.frameWidth!! / scaling).toInt()
            val pictureHeight = (mImgTemplate!!.imageFrame?.frameHeight!! / scaling).toInt()
            val maringX = (mImgTemplate!!.imageFrame?.frameX!! / scaling).toInt()
            val maringY = (mImgTemplate!!.imageFrame?.frameY!! / scaling).toInt()
            bgLayoutParams.width = pictureWidth
            bgLayoutParams.height = pictureHeight
            bgLayoutParams.leftMargin = maringX
            bgLayoutParams.rightMargin = maringX
            bgLayoutParams.topMargin = maringY
            bgLayoutParams.bottomMargin = maringY
            bgView!!.layoutParams = bgLayoutParams


            val layoutParams1 = mGridView!!.layoutParams
            val gridLayoutParams = FrameLayout.LayoutParams(layoutParams1)
            // The edit frame uses the same scaling factor so the grid stays aligned with the
            // picture.
            val title_width = (mImgTemplate?.editFrame?.frameWidth!! / scaling).toInt()
            val title_height = (mImgTemplate?.editFrame?.frameHeight!! / scaling).toInt()
            gridLayoutParams.width = title_width
            gridLayoutParams.height = title_height
            val gridMarginLR = (mImgTemplate!!.editFrame?.frameX!! / scaling).toInt()
            val gridMarginTop = (mImgTemplate!!.editFrame?.frameY!! / scaling).toInt()
            gridLayoutParams.leftMargin = gridMarginLR
            gridLayoutParams.topMargin = gridMarginTop
            // Column count comes from the template; templateRows is used only to size cells and
            // count Models.
            mGridView!!.numColumns = mImgTemplate!!.templateColumns
            mGridView!!.drawBound = false
            mGridView!!.layoutParams = gridLayoutParams

            // Integer division drops the remainder. Example: a grid 900 px wide with 4 columns
            // gives cells 225 px wide.
            val title_column_width = title_width / mImgTemplate!!.templateColumns
            val title_column_height = title_height / mImgTemplate!!.templateRows
            val list = ArrayList<Model>()
            // Creates one empty Model per cell, so the list size is columns times rows, and the
            // GridView fills them row by row.
            for (i in 0 until mImgTemplate!!.templateColumns * mImgTemplate!!.templateRows) {
                val model = Model(title_column_width, title_column_height)
                list.add(model)
            }
            mAdapter!!.setData(list)

            // The background params are set here for the second time, with the same object
            // assigned earlier.
            bgView!!.layoutParams = bgLayoutParams
            Glide.with(this)
                .asDrawable()
                .load(mImgTemplate?.templateEditPic)
                .apply(RequestOptions.placeholderOf(R.drawable.loading))
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        // Until the picture is ready, the loading placeholder from the request
                        // options stands in.
                        bgView!!.background = resource
                    }
                })
        }

        mPrintArea = view.findViewById(R.id.printSyllabusArea)
    }

    /**
     * Clears selection so no highlighted cell appears in the printed output. After 800 ms, printIt
     * receives the print area and its measured size, giving the grid time to redraw after
     * notifyDataSetChanged.
     */
    override fun printView() {
        for (model in mAdapter!!.data) {
            model.isSelected = false
        }
        mAdapter!!.notifyDataSetChanged()
        mPrintArea!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        handler.postDelayed({
            printIt(
                mPrintArea!!,
                mPrintArea!!.measuredWidth,
                mPrintArea!!.measuredHeight
            )
        }, 800)
    }

    /**
     * Passes the print area to saveToSystemGallery, then shows the success toast as soon as that
     * call returns.
     */
    override fun saveIt() {
        saveToSystemGallery(mPrintArea!!)
        Toast.makeText(
            activity,
            getText(R.string.save_gallery_successful),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * data returns the backing list itself, so the fragment's edits to Model fields show up after
     * notifyDataSetChanged without calling setData.
     */
    inner class GridViewAdapter : BaseAdapter() {
        val data: MutableList<Model>
            get() = titleList

        private val titleList = ArrayList<Model>()

        /**
         * Copies the given items into the backing list, replacing the old ones rather than keeping
         * a reference to the caller's list.
         */
        fun setData(data: MutableList<Model>) {
            titleList.clear()
            titleList.addAll(data)
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return titleList.size
        }

        override fun getItem(position: Int): Any {
            return titleList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Inflates a cell only when no recycled view is given; the ViewHolder stored in the tag
         * saves repeated findViewById lookups.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val viewHolder: ViewHolder
            if (view == null) {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.gridview_item, null)
                viewHolder = ViewHolder()
                viewHolder.titleTv = view!!.findViewById<TextView>(R.id.text_view)
                viewHolder.bgView = view.findViewById<View>(R.id.cell_bg)
                view.tag = viewHolder
            } else {
                viewHolder = view.tag as ViewHolder
            }

            val item = titleList[position]
            viewHolder.titleTv!!.text = item.title
            // Selection is shown through the enabled state of the cell background view.
            viewHolder.bgView!!.isEnabled = item.isSelected

            // Forces the title view to the cell size stored in the Model, so cells match the
            // scaled edit frame.
            val param = viewHolder.titleTv!!.layoutParams
            param.width = item.width
            param.height = item.height
            viewHolder.titleTv!!.layoutParams = param


            return view
        }
    }

    inner class ViewHolder {
        var bgView: View? = null
        var titleTv: TextView? = null
    }

    /**
     * width and height are one cell's size in screen pixels; title starts empty and isSelected
     * starts false.
     */
    inner class Model(var width: Int, var height: Int) {
        var isSelected: Boolean = false
        var title = ""
    }

    companion object {
        /**
         * Stores the template under the key that initView reads from the arguments.
         */
        fun newBundle(date: ImgTemplate): Bundle {
            val bundle = Bundle()
            bundle.putSerializable("templateModel", date)
            return bundle
        }
    }

}
