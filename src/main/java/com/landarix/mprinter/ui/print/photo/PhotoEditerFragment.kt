/*
 * Opens an image picker as soon as the view is created and places the chosen photo as the only
 * sticker in a drag layout that is as wide as the screen. The user can then print that layout and
 * save it as a history record. The picker result comes back through onActivityResult to
 * handlePaths, which decodes on the IO dispatcher and adds the view on the main thread. The print
 * button runs printIt, then saveHistory and saveRecord, which write a Record and one row per
 * sticker. Three checkable toggles share the isCloseFragment flag and drive a child parameter
 * panel through RxBus SelectFragment events.
 */
package com.landarix.mprinter.ui.print.photo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.FragmentUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.draglayout.MoveLayout
import com.landarix.mprinter.R
import com.landarix.mprinter.data.AppDatabase
import com.landarix.mprinter.data.entity.Record
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.extensions.getBitmap
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.encyclopedia.model.SelectFragment
import com.landarix.mprinter.ui.print.scan.ImagePickerFragment
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.RxBus
import com.landarix.mprinter.utils.SaveViewUtil
import com.landarix.mprinter.widget.MyGridView
import com.landarix.mprinter.widget.MyImageView

import kotlinx.android.synthetic.main.fragment_photo_editer.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import top.zibin.luban.Luban

class PhotoEditerFragment : BaseFragment() {

    companion object {
        /**
         * Wraps the given paths under the "SELECTED_PHOTOS" key for use as fragment arguments.
         */
        fun newBundle(paths: ArrayList<String>): Bundle {
            return Bundle().apply {
                putStringArrayList("SELECTED_PHOTOS", paths)
            }
        }
    }

    /**
     * Recycled in onDestroy if it holds a bitmap.
     */
    private var bitmap: Bitmap? = null
    /**
     * Index of the toggle that last opened the parameter panel: 0 for cb_filter, 1 for iv_adjust,
     * 2 for iv_selectMore. It can be read from outside but is only written here.
     */
    var position =0
        private set
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The picker starts on every onCreateView, before the layout is inflated. Its result is
        // matched by REQUEST_PATHS in onActivityResult.
        startActivityForResult(BackAbleActivity.newIntent(ImagePickerFragment::class.java, ImagePickerFragment.newBundle(true, false, true, 3, 1, null, "mprinter"), false), REQUEST_PATHS)
        return inflater.inflate(R.layout.fragment_photo_editer, container, false)
    }

    /**
     * The property initializer runs at construction, so the value is already set when onCreateView
     * uses it.
     */
    val REQUEST_PATHS = 99
    /**
     * Set to false while a listener unchecks the sibling toggles, so that their unchecked branch
     * posts nothing. It is set back to true so that a real user uncheck posts SelectFragment(3).
     */
    private var isCloseFragment = true
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        iv_back.setOnClickListener {
            finish()
        }
        iv_right.setImageResource(R.mipmap.print_icon)
        iv_right.visibility = View.VISIBLE

        iv_right.setOnClickListener{
            if (isClickFast(this)) return@setOnClickListener

            if(isAdded){
                // Printing is refused when no sticker value has changed and the layout holds no
                // move layouts.
                if (!isStickerChanged() && drag_view.moveLayoutCount <= 0) {
                    ToastUtils.showLong(resources.getString(R.string.edit_pice_content_empty_tips))
                    return@setOnClickListener
                }
                // Hides the selection border and clears table cell selections so that neither
                // shows up in the printed or saved image.
                getCurrentMoveLayout()?.setBorderVisiable(false)
                drag_view.moveLayouts.forEach {
                    if (it.tag is Sticker.Table) {
                        val gridLayout = it.contentView as MyGridView
                        gridLayout.clearSelected()
                    }
                }
                // The print height is at least the top view's height. For example, a content
                // bottom of 300 with a top view of 500 prints at 500.
                var printHeight = drag_view.dragViewBottom
                if (printHeight < et_edittext2.height) {
                    printHeight = et_edittext2.height
                }
                // This check does not return, so printIt still runs. saveRecord repeats the check
                // and returns before writing anything.
                if (drag_view.height > 56683) {
                    ToastUtils.showLong(R.string.word_page_height_too_long_tips)
                    ProgressUtils.dismiss()
                }
                // Once printing completes, the current time in milliseconds becomes the record id.
                printIt(drag_view, drag_view.width, printHeight) {
                    saveHistory(System.currentTimeMillis())
                }
            }

        }

        tv_title.setText(R.string.print_print_insert)

        drag_view.setCornerLeftTopResId(R.mipmap.bianjizt_img03)
        drag_view.setCornerRightTopResId(R.mipmap.bianjizt_img04)
        drag_view.setCornerRightBottomResId(R.mipmap.bianjizt_img05)

        drag_view.setTopView(et_edittext2)
        drag_view.setBackgroupView(et_edittext)
        drag_view.addOnMoveLayoutSelectedListener {

        }
        drag_view.setOnMoveLayoutAddListener {

        }
        drag_view.setOnMoveLayoutDeleteListener {
        }


        // Picking again replaces the current photo, because handlePaths clears drag_view first.
        iv_selectImg.setOnClickListener {
            startActivityForResult(BackAbleActivity.newIntent(ImagePickerFragment::class.java, ImagePickerFragment.newBundle(true, false, true, 3, 1, null, "mprinter"), false), REQUEST_PATHS)
        }

        // Checking one toggle unchecks the other two while isCloseFragment is false, then opens
        // the panel at its own index. A user uncheck posts SelectFragment(3) instead.
        cb_filter.setOnCheckedChangeListener { p0, p1 ->
            if (p1) {
                isCloseFragment = false
                iv_adjust.isChecked = false
                iv_selectMore.isChecked = false
                isCloseFragment = true
                showHide(PhotoImageParamFragment::class.java,0)
                position =0
            }else{
                if(isCloseFragment){
                    RxBus.getInstance().post(SelectFragment(3))
                }
            }
        }
        iv_adjust.setOnCheckedChangeListener { p0, p1 ->
            if (p1) {
                isCloseFragment = false
                cb_filter.isChecked = false
                iv_selectMore.isChecked = false
                isCloseFragment = true
                showHide(PhotoImageParamFragment::class.java,1)
                position =1
            }else{
                if(isCloseFragment){
                    RxBus.getInstance().post(SelectFragment(3))
                }
            }
        }
        iv_selectMore.setOnCheckedChangeListener { p0, p1 ->
            if (p1) {
                isCloseFragment = false
                iv_adjust.isChecked = false
                cb_filter.isChecked = false
                isCloseFragment = true
                showHide(PhotoImageParamFragment::class.java,2)
                position =2
            }else{
                if(isCloseFragment){
                    RxBus.getInstance().post(SelectFragment(3))
                }
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        if (bitmap != null) {
            bitmap!!.recycle()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results that carry data are handled.
        if (requestCode == REQUEST_PATHS && resultCode == Activity.RESULT_OK && data != null) {
            handlePaths(data)
        }
    }

    private fun handlePaths(intent: Intent) {
        // Only the single SELECTED_IMAGE_PATH extra is read, so the list holds exactly that one
        // entry.
        val pathList = mutableListOf(intent.getStringExtra("SELECTED_IMAGE_PATH"))
        if (pathList.isEmpty()) return
        // The view is built on the calling main thread before the work moves to IO.
        val imageView = MyImageView(context!!)
        launchOnIO {
            val luban = Luban.with(activity).getBitmap(pathList[0])
            var imageRotate = ImageUtils.getRotateDegree(pathList[0])
            var width: Int
            var height: Int
            // Both branches end with width W, where W is the screen width minus 31dp, and a height
            // scaled by the bitmap's own aspect. Example with W=1000, a 2000x1000 bitmap and 90°
            // rotation: height=1000, width=1000/1000*2000=2000, height=1000*1000/2000=500,
            // width=1000. The unrotated branch gives the same 1000x500.
            if (imageRotate == 90 || imageRotate == 270) {
                height = ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(31f)
                width = (height.toFloat() / luban.getHeight() * luban.getWidth()).toInt()
                height = ((height * (ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(31f))).toFloat() / width).toInt()
                width = ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(31f)
            } else {
                width = ScreenUtils.getScreenWidth() - ConvertUtils.dp2px(31f)
                height = (width.toFloat() / luban.getWidth() * luban.getHeight()).toInt()
            }
            withContext(Dispatchers.Main) {
                // Clears earlier stickers so that only one photo is on the layout.
                drag_view.removeAllViews()
                imageView.background = ImageUtils.bitmap2Drawable(luban)
                val image = Sticker.Image()
                image.imgPath = pathList[0]
                drag_view.addDragView(imageView, width, height, image, MoveLayout.OnMoveLayoutDoubleClickListener {
                })
                // The scroll is posted so it runs after the new view has been laid out and
                // fullScroll can see the larger content height.
                Handler().post {
                    scrollview.fullScroll(ScrollView.FOCUS_DOWN)
                }
            }
        }
    }

    internal fun getCurrentMoveLayout(): MoveLayout? {
         return drag_view.currentMoveLayout
    }

    internal fun isStickerChanged(): Boolean {
        // Combines the global Sticker.valueChanged flag with the drag layout's own move flag.
        return Sticker.valueChanged || drag_view.isMoveChanged
    }

    private fun saveHistory(recordId: Long, onComplete: (() -> Unit)? = null) {
        // History records use record type 1.
        saveRecord(recordId, 1, onComplete)
    }

    /**
     * Snapshots drag_view into a preview file and inserts the Record. It then copies each move
     * layout's rotation, margins and size into its Sticker tag and inserts that tag by subtype. A
     * tag that is not a Sticker makes the cast throw, and Sticker subtypes other than the five
     * listed are updated but not inserted. onComplete runs on the main thread afterwards.
     */
    private fun saveRecord(recordId: Long, recordType: Int, onComplete: (() -> Unit)? = null) {
        if (drag_view.height > 56683) {
            ToastUtils.showLong(R.string.word_page_height_too_long_tips)
            ProgressUtils.dismiss()
            return
        }
        val db = AppDatabase.getInstance().stickerDao()
        launchOnIO {
            val bstr = SaveViewUtil.saveBitmap(drag_view)
            db.insert(Record(recordId, type = recordType, previewPath = bstr))
            drag_view.moveLayouts.forEach {
                val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                val sticker = it.tag as Sticker
                sticker.recordId = recordId
                sticker.rotation = it.rotation.toInt()
                sticker.left = layoutParams.leftMargin
                sticker.top = layoutParams.topMargin
                sticker.width = layoutParams.width
                sticker.height = layoutParams.height
                when (it.tag) {
                    is Sticker.Text -> {
                        db.insert(it.tag as Sticker.Text)
                    }
                    is Sticker.Image -> {
                        db.insert(it.tag as Sticker.Image)
                    }
                    is Sticker.Table -> {
                        db.insert(it.tag as Sticker.Table)
                    }
                    is Sticker.QrCode -> {
                        db.insert(it.tag as Sticker.QrCode)
                    }
                    is Sticker.Emoji -> {
                        db.insert(it.tag as Sticker.Emoji)
                    }
                }
            }
            withContext(Dispatchers.Main) {
                onComplete?.invoke()
            }
        }
    }

    /**
     * If the child manager already holds any fragment, it shows them and posts the position so the
     * panel switches. Otherwise it adds a new instance into fl_content without posting. With
     * isShow set to false it does nothing. newInstance needs a public no-argument constructor.
     */
    private fun showHide(
            fragmentClz: Class<out Fragment>,
            position: Int,
            isShow: Boolean = true
    ) {
        childFragmentManager?.let {
            if (!it.fragments.isEmpty() && isShow) {
                FragmentUtils.show(it)
                RxBus.getInstance().post(SelectFragment(position))
            } else if (isShow) {
                FragmentUtils.add(
                        it,
                        fragmentClz.newInstance(),
                        R.id.fl_content
                )
            }
        }
    }

    /**
     * Unchecks all three toggles while isCloseFragment is false, so no SelectFragment(3) is
     * posted.
     */
    fun closeButton() {
        isCloseFragment = false
        cb_filter.isChecked = false
        iv_selectMore.isChecked = false
        iv_adjust.isChecked = false
        isCloseFragment = true
    }
}
