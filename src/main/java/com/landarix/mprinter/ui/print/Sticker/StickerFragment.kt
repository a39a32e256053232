/*
 * Runs the sticker editing screen: a main text field mirrored into a second field, plus images,
 * emojis and QR codes placed as movable layouts on a DragView, each tagged with a Sticker model
 * object. Three checkboxes work as exclusive tabs, and each one swaps a parameter panel into
 * framelayout through showHide. Images, emojis, horizontal text and saved records come back
 * through onActivityResult and are added to the DragView. Drafts and history are written by
 * saveRecord, which first checks the page height. Whether anything changed is tracked by the
 * static Sticker.valueChanged and the DragView move flag, and both are reset at the end of setup.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ScrollView

import com.blankj.utilcode.util.FragmentUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.draglayout.DragView
import com.landarix.draglayout.MoveLayout
import com.landarix.mprinter.R
import com.landarix.mprinter.data.AppDatabase
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.EditViewDialogFragment
import com.landarix.mprinter.ui.material.model.entity.PictureBean
import com.landarix.mprinter.ui.print.HorizontalTextPrintFragment
import com.landarix.mprinter.ui.print.scan.ImagePickerFragment
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.RxBus
import com.landarix.mprinter.widget.MyImageView

import io.github.mthli.knife.KnifeText
import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.fragment_sticker.*

import me.iwf.photopicker.utils.PermissionsUtils

class StickerFragment : BaseFragment() {
    companion object {
        private const val BUNDLE_ARGS_TEXT = "text"
        private const val BUNDLE_ARGS_RECORD_TYPE = "record_type"
        private const val BUNDLE_ARGS_RECORD_ID = "record_id"
        private const val BUNDLE_ARGS_RECORD_TEXT = "record_string"
        private const val BUNDLE_ARGS_PATH = "path"

        /**
         * Request codes used with startActivityForResult; onActivityResult picks the loader for
         * each result by these values.
         */
        private const val REQUEST_IMAGE_PATHS = 100
        private const val REQUEST_EMOJI_PATHS = 101
        private const val REQUEST_TEXT = 102
        private const val REQUEST_RECORD = 103

        /**
         * Arguments for a new sticker: onViewCreated puts a non-empty text into both fields, and a
         * non-empty path is loaded as an image.
         */
        fun newBundle(text: String = "", path: String = ""): Bundle {
            return Bundle().also {
                it.putString(BUNDLE_ARGS_TEXT, text)
                it.putString(BUNDLE_ARGS_PATH, path)
            }
        }

        /**
         * Arguments for reopening a saved record; onViewCreated reads the id and type and passes
         * them to loadRecord.
         */
        fun newBundle(recordId: Long, recordType: Int, text: String): Bundle {
            return Bundle().also {
                it.putInt(BUNDLE_ARGS_RECORD_TYPE, recordType)
                it.putLong(BUNDLE_ARGS_RECORD_ID, recordId)
                it.putString(BUNDLE_ARGS_RECORD_TEXT, text)
            }
        }
    }

    /**
     * Last edit target: the main text field, or the MoveLayout the user selected; currentView
     * exposes it.
     */
    private var mCurrentView: View? = null
    /**
     * Id used by saveDraft; a new screen takes the creation time, and loadRecord replaces it when
     * a draft (type 0) is opened.
     */
    private var draftId: Long = System.currentTimeMillis()
    var mPictureBean: PictureBean? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sticker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        drag_view.setCornerLeftTopResId(R.mipmap.bianjizt_img03)
        drag_view.setCornerRightTopResId(R.mipmap.bianjizt_img04)
        drag_view.setCornerRightBottomResId(R.mipmap.bianjizt_img05)
        drag_view.setTopView(edittext2)
        drag_view.setBackgroupView(edittext)
        tv_title.setText(R.string.print_editpice)
        mCurrentView = edittext
        //参数设置========
        val text = Sticker.Text()
        // Align 0 maps to Gravity.START in setEdittext.
        text.align = 0
        edittext.tag = text
        text.resId = Int.MIN_VALUE

        val args = arguments
        if (args != null) {
            if (args.containsKey(BUNDLE_ARGS_TEXT)) {
                text.text = args.getString(BUNDLE_ARGS_TEXT, "")
                edittext.setText(text.text)
                edittext2.setText(text.text)
            }
            // A missing type defaults to 1, the type saveHistory writes, so only an explicit 0
            // makes loadRecord adopt the id as draftId.
            if (args.containsKey(BUNDLE_ARGS_RECORD_ID)) {
                loadRecord(
                    args.getLong(BUNDLE_ARGS_RECORD_ID, 0),
                    args.getInt(BUNDLE_ARGS_RECORD_TYPE, 1))
            }
            if (args.containsKey(BUNDLE_ARGS_PATH)) {
                val path = args.getString(BUNDLE_ARGS_PATH, "")
                if (!TextUtils.isEmpty(path)) {
                    loadImage(listOf(path))
                }
            }
            // With this key, the sticky PictureBean from RxBus is kept in mPictureBean, and its
            // path is loaded as an image on the main thread.
            if (args.containsKey("BUNDLE_KEY_PREVIEW")) {
                RxBus.getInstance().toObservableSticky(this, PictureBean::class.java)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext {
                        mPictureBean = it
                        loadImage(listOf(it.path))
                    }
                    .doOnTerminate { }
                    .subscribe()
            }
        }

        drag_view.minimumHeight = 0

        edittext.setOnClickListener {
            drag_view.currentMoveLayout?.setBorderVisiable(false)
        }

        // Copies every edit into edittext2 and into the Sticker.Text tag, so the mirror field and
        // the model stay in step with the typed text.
        edittext.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable?) {
                edittext2.setText(edittext.getText())
                val text = edittext.tag as Sticker.Text
                text.text = edittext.getText().toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        iv_right.setImageResource(R.mipmap.icon_print)
        iv_right.visibility = View.VISIBLE
        iv_right.setOnClickListener(StickerPrintClickListener(this))
        iv_right_1.setImageResource(R.mipmap.icon_horizontal)
        iv_right_1.visibility = View.VISIBLE
        iv_right_1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val text = edittext.getText().toString()
                startActivityForResult(
                    BackAbleActivity.newIntent(
                        HorizontalTextPrintFragment::class.java,
                        HorizontalTextPrintFragment.newBundle(text, true)
                    ), REQUEST_TEXT
                )
            }
        })
        iv_right_2.setImageResource(R.mipmap.icon_history)
        iv_right_2.visibility = View.VISIBLE
        iv_right_2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The record list opens only if the storage permission check passes; its result is
                // handled under REQUEST_RECORD.
                if (PermissionsUtils.checkWriteStoragePermission(this@StickerFragment)) {
                    startActivityForResult(
                        BackAbleActivity.newIntent(RecordManagerFragment::class.java),
                        REQUEST_RECORD
                    )
                }
            }
        })

        btn_save_draft.setOnClickListener(SaveDraftClickListener(this))
        iv_back.setOnClickListener(ExitClickListener(this))

        iv_keyboard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                clearCheck()
                toggleSoftInput()
            }

        })

        cb_select_img.setOnClickListener(object : View.OnClickListener {
            // Clicking a CheckBox toggles it before onClick runs, so the box is checked and its
            // listener hides the keyboard; clearCheck then unchecks it and removes any open panel
            // before the picker opens.
            override fun onClick(view: View) {
                clearCheck()
                edittext.clearFocus()
                edittext2.clearFocus()
                if (PermissionsUtils.checkWriteStoragePermission(this@StickerFragment)) {
                    startActivityForResult(
                        BackAbleActivity.newIntent(
                            ImagePickerFragment::class.java,
                            ImagePickerFragment.newBundle(
                                true,
                                false,
                                true,
                                3,
                                1,
                                null,
                                "mprinter"
                            ), false
                        ), REQUEST_IMAGE_PATHS
                    )
                }
                hideSoftInput()
            }

        })

        cb_select_img.setOnCheckedChangeListener { _, isChecked ->
            edittext.clearFocus()
            edittext2.clearFocus()
            // Unchecking removes every child panel, because showHide with false only clears.
            // Checking shows no panel here; the image panel is opened by a double click.
            if (!isChecked) {
                showHide(ImageParamFragment::class.java, false)
            } else {
                hideSoftInput()
            }
        }

        cb_text.setOnCheckedChangeListener { _, isChecked ->
            edittext.clearFocus()
            edittext2.clearFocus()
            // Checking text unchecks the other two boxes, and each of their listeners removes all
            // panels; showHide then removes again and adds TextParamFragment. Unchecking only
            // removes.
            if (isChecked) {
                cb_select_img.isChecked = false
                cb_table.isChecked = false
                hideSoftInput()
            }
            showHide(TextParamFragment::class.java, isChecked)
        }

        cb_table.setOnCheckedChangeListener { _, isChecked ->
            edittext.clearFocus()
            edittext2.clearFocus()
            if (isChecked) {
                cb_select_img.isChecked = false
                cb_text.isChecked = false
                hideSoftInput()
            }
            showHide(TableParamFragment::class.java, isChecked)
        }

        btn_select_emoji.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                edittext.clearFocus()
                edittext2.clearFocus()
                if (PermissionsUtils.checkWriteStoragePermission(this@StickerFragment)) {
                    clearCheck()
                    startActivityForResult(
                        BackAbleActivity.newIntent(EmojiFragment::class.java),
                        REQUEST_EMOJI_PATHS
                    )
                }
                hideSoftInput()
            }
        })

        btn_qrcode.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                edittext.clearFocus()
                edittext2.clearFocus()
                if (isClickFast(this@StickerFragment)) {
                    return
                }
                clearCheck()
                if (PermissionsUtils.checkWriteStoragePermission(this@StickerFragment)) {
                    loadQrCode(getString(R.string.qrcode_default_text))
                }
            }
        })

        // Hint rule: the tip shows only when the DragView has no movable layouts and the text is
        // empty. For example, 0 layouts and "" give the tip, while 2 layouts give "".
        edittext.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                when {
                    drag_view.moveLayoutCount > 0 -> {
                        edittext.hint = ""
                    }
                    TextUtils.isEmpty(edittext.text) -> {
                        edittext.hint = resources.getString(R.string.sticker_edittext_tip)
                    }
                    else -> {
                        edittext.hint = ""
                    }
                }
                val text = edittext.tag as Sticker.Text
                text.text = edittext.text.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        edittext.setOnClickListener(object : View.OnClickListener {
            // Taps on the text field return editing to it: the tabs are unchecked and the selected
            // layout's border is hidden.
            override fun onClick(view: View) {
                edittext.setCursorVisible(true)
                clearCheck()
                val layout = currentMoveLayout
                if (layout != null) {
                    layout.setBorderVisiable(false)
                }
                mCurrentView = edittext
            }
        })

        drag_view.addOnMoveLayoutSelectedListener(object :
            MoveLayout.OnMoveLayoutSelectedListener {
            // Selecting a movable layout makes it the current view and takes cursor, focus and
            // keyboard away from both text fields.
            override fun onSelected(layout: MoveLayout) {
                edittext.setCursorVisible(false)
                edittext2.setCursorVisible(false)
                mCurrentView = layout
                hideSoftInput()
                edittext.clearFocus()
                edittext2.clearFocus()
            }

        })


        drag_view.setOnMoveLayoutAddListener(object : DragView.OnMoveLayoutAddListener {
            override fun onAdd() {
                edittext.hint = ""
                edittext.isCursorVisible = false
                edittext.clearFocus()
                edittext2.clearFocus()
            }
        })

        drag_view.setOnMoveLayoutDeleteListener(object : DragView.OnMoveLayoutDeleteListener {
            override fun onDelete() {
                // After a delete, an empty page with no layouts gets the tip back and clears
                // Sticker.valueChanged, so that isStickerChanged then depends only on the move
                // flag.
                if (drag_view.moveLayoutCount <= 0 && TextUtils.isEmpty(edittext.getText())) {
                    edittext.setHint(resources.getString(R.string.sticker_edittext_tip))
                } else {
                    edittext.setHint("")
                    edittext.setCursorVisible(false)
                }
                if (drag_view.moveLayoutCount <= 0 && TextUtils.isEmpty(edittext.getText())) {
                    Sticker.valueChanged = false
                }
                clearCheck()
            }
        })

        // Registered once; the listener passes the first measured height of sticker_bg to the
        // DragView.
        sticker_bg.addOnLayoutChangeListener(onLayoutChangeListener)
        framelayout.setOnClickListener { }
        framelayout.setOnTouchListener { _, _ -> false }
        KeyboardUtils.registerSoftInputChangedListener(requireActivity(),
            object : KeyboardUtils.OnSoftInputChangedListener {
                override fun onSoftInputChanged(height: Int) {
                    // A height of 0 or less dismisses all EditViewDialogFragments; a positive
                    // height closes every tab, which also removes the parameter panels.
                    when {
                        height <= 0 -> EditViewDialogFragment.dismissAll()
                        else -> {
                            cb_select_img?.isChecked = false
                            cb_table?.isChecked = false
                            cb_text?.isChecked = false
                        }
                    }
                }
            })
        // Reset last, so the screen starts out as unchanged.
        resetStickerState()
    }

    override fun onDestroy() {
        // Unregisters the keyboard listener that onViewCreated registered.
        activity?.let { KeyboardUtils.unregisterSoftInputChangedListener(it.window) }
        super.onDestroy()
    }

    internal var lastTapTime: Long = 0

    val onItemDoubleClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // Setting isChecked fires a listener only when the state changes, so showHide is also
            // called directly to make sure the panel opens when the box is already checked. The
            // image listener never opens a panel on its own.
            when (val tag = view?.tag) {
                is Sticker.Text -> {
                    cb_text.isChecked = true
                    cb_select_img.isChecked = false
                    cb_table.isChecked = false
                    showHide(TextParamFragment::class.java)
                }
                is Sticker.Table -> {
                    cb_table.isChecked = true
                    cb_select_img.isChecked = false
                    cb_text.isChecked = false
                    showHide(TableParamFragment::class.java)
                }
                is Sticker.Image -> {
                    cb_select_img.isChecked = true
                    cb_text.isChecked = false
                    cb_table.isChecked = false
                    showHide(ImageParamFragment::class.java)
                    // Scrolls to the tapped view's top margin, its vertical position on the page.
                    val marginLayout = view!!.layoutParams as ViewGroup.MarginLayoutParams
                    scroll_view.smoothScrollTo(0, marginLayout.topMargin)
                }
            }
        }
    }

    private val onLayoutChangeListener = object :
        View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // For example, top 0 and bottom 1920 give a screen height of 1920. The listener then
            // removes itself, so later layouts don't reset the value.
            drag_view.setScreenHeight(bottom - top)
            sticker_bg.removeOnLayoutChangeListener(this)
        }
    }

    val currentView: View?
        get() = mCurrentView

    /**
     * Each box that actually changes fires its listener, which removes the open parameter panel.
     */
    internal fun clearCheck() {
        cb_text.isChecked = false
        cb_table.isChecked = false
        cb_select_img.isChecked = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, or results without data, are ignored for every request code.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return
        }

        when (requestCode) {
            REQUEST_IMAGE_PATHS -> {
                val path = data.getStringExtra("SELECTED_IMAGE_PATH")
                loadImage(listOf(path))
            }
            REQUEST_EMOJI_PATHS -> {
                val emojiResIds: List<Int> = data.getIntegerArrayListExtra("SELECTED_EMOJI")
                loadEmoji(emojiResIds)
            }
            REQUEST_TEXT -> {
                val text = data.getStringExtra("TEXT_SOURCE")
                loadEdit(text)
            }
            REQUEST_RECORD -> {
                // Existing views are cleared so the chosen record replaces the page. A missing id
                // becomes -1, and loadRecord ignores it.
                drag_view.removeAllViews()
                loadRecord(
                    data.getLongExtra("record_id", -1),
                    data.getIntExtra("record_type", -1)
                )
            }
        }
    }

    private fun loadEdit(text: String) {
        var p = edittext.getTag() as Sticker.Text
        p.text = text
        edittext.setText(text)
        edittext2.setText(text)
    }

    /**
     * An empty list is ignored; otherwise a new MyImageView and the paths go to the two-argument
     * loadImage inside launchOnIO.
     */
    fun loadImage(paths: List<String>) {
        if (paths.isEmpty()) {
            return
        }
        val imageView = MyImageView(requireContext())
        launchOnIO {
            loadImage(
                paths,
                imageView
            )
        }
    }

    private fun loadImage(drawable: Drawable) {
        val imageView = MyImageView(requireContext())
        imageView.setBackground(drawable)
        // Adds the drawable at its intrinsic size as a Sticker.Image layout. Double-clicking it
        // opens the image panel and scrolls to the layout's top margin.
        view!!.findViewById<DragView>(R.id.drag_view)
            .addDragView(
                imageView,
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Sticker.Image(),
                object : MoveLayout.OnMoveLayoutDoubleClickListener {
                    override fun onDoubleClick(layout: MoveLayout) {
                        cb_select_img.isChecked = true
                        cb_table.isChecked = false
                        cb_text.isChecked = false
                        showHide(ImageParamFragment::class.java)
                        val marginLayout =
                            layout.layoutParams as ViewGroup.MarginLayoutParams
                        scroll_view.smoothScrollTo(0, marginLayout.topMargin)
                    }

                })
        // Posted, so the scroll to the bottom runs after the current message, once the new layout
        // has been added.
        Handler().post(object : Runnable {
            override fun run() {
                scroll_view.fullScroll(ScrollView.FOCUS_DOWN)
            }
        })
    }

    private fun bytesToDrawable(bytes: ByteArray?) {
        if (bytes != null && bytes.size == 0)
            return
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes?.size ?: 0)
        var drawable = BitmapDrawable(this@StickerFragment.context?.resources, bitmap)
        loadImage(drawable)
    }

    private fun loadEmoji(resIds: List<Int>?) {
        if (null == resIds || resIds.isEmpty()) {
            return
        }
        // Only the first resource id is used; it is placed at a fixed 250×250, with the id stored
        // in the Sticker.Emoji, and it has no double-click action.
        val imageView = MyImageView(requireContext())
        imageView.setBackgroundResource(resIds[0])
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(resources, resIds[0], options)
        view!!.findViewById<DragView>(R.id.drag_view)
            .addDragView(
                imageView,
                250,
                250,
                Sticker.Emoji().apply { imgResId = resIds[0] },
                MoveLayout.OnMoveLayoutDoubleClickListener { }
            )
        Handler().post(object : Runnable {
            override fun run() {
                scroll_view.fullScroll(ScrollView.FOCUS_DOWN)
            }
        })
    }

    internal fun loadQrCode(text: String, moveLayout: MoveLayout? = null) {
        // An empty text falls back to the default QR text, so the loader never gets empty content.
        val content =
            if (TextUtils.isEmpty(text)) resources.getString(R.string.qrcode_default_text) else text
        launchOnIO {
            StickerQrCodeLoader(
                this@StickerFragment,
                content,
                moveLayout
            ).load()
        }
    }

    /**
     * Child fragments are always cleared first, so at most one parameter panel is open at a time.
     * The class is created with newInstance, so it needs a public no-argument constructor.
     */
    internal fun showHide(fragmentClz: Class<out Fragment>, isShow: Boolean = true) {
        if (childFragmentManager == null) {
            return
        }
        if (!childFragmentManager.fragments.isNullOrEmpty()) {
            FragmentUtils.removeAll(childFragmentManager)
        }
        if (isShow) {
            FragmentUtils.add(
                childFragmentManager, fragmentClz.newInstance(),
                R.id.framelayout
            )
        }
    }

    internal fun saveDraft(onComplete: (() -> Unit)? = null) {
        // The progress dialog is dismissed in the completion callback, or by saveRecord itself
        // when it refuses the page.
        ProgressUtils.show(requireContext())
        // The id is draftId, so a loaded draft is updated in place.
        saveRecord(draftId, 0) {
            ProgressUtils.dismiss()
            onComplete?.invoke()
        }
    }

    internal fun saveHistory(recordId: Long, onComplete: (() -> Unit)? = null) {
        saveRecord(recordId, 1, onComplete)
    }

    /**
     * Type 0 is written by saveDraft and type 1 by saveHistory. The height check runs before the
     * database is touched, and on refusal onComplete is never called.
     */
    private fun saveRecord(recordId: Long, type: Int, onComplete: (() -> Unit)? = null) {
        // pages taller than this are refused
        if (drag_view.height > 56683) {
            ToastUtils.showLong(R.string.word_page_height_too_long_tips)
            ProgressUtils.dismiss()
            return
        }
        val stickerDao = AppDatabase.getInstance().stickerDao()
        launchOnIO {
            saveRecordData(
                this@StickerFragment, stickerDao,
                recordId, type, onComplete
            )
        }
    }

    /**
     * Ids of 0 or less are ignored. A draft (type 0) also sets draftId, so a later saveDraft
     * writes under the same id.
     */
    private fun loadRecord(recordId: Long, type: Int) {
        if (recordId <= 0) {
            return
        }
        if (type == 0) {
            draftId = recordId
        }
        launchOnIO {
            loadRecordData(
                recordId
            )
        }
    }

    /**
     * Applies a Sticker.Text model to a KnifeText: text, size, style flags and tag. An empty
     * typeface gives Typeface.DEFAULT, and any other value is loaded as a font file path.
     */
    internal fun setEdittext(edit: KnifeText, text: Sticker.Text) {
        edit.setText(text.text)
        edit.textSize = text.size
        edit.italic(text.isItalic)
        edit.bold(text.isBold)
        edit.underline(text.hasLine)
        edit.tag = text
        if (TextUtils.isEmpty(text.typeface)) {
            edit.typeface = Typeface.DEFAULT
        } else {
            edit.typeface = Typeface.createFromFile(text.typeface)
        }
        // Alignment 0, 1 and 2 map to start, center and end; any other value leaves the gravity as
        // it was.
        when (text.align) {
            0 -> edit.gravity = Gravity.START
            1 -> edit.gravity = Gravity.CENTER_HORIZONTAL
            2 -> edit.gravity = Gravity.END
        }
    }

    internal val currentMoveLayout: MoveLayout?
        get() = drag_view.currentMoveLayout

    internal val dragView: DragView
        get() = drag_view

    /**
     * True when either the static Sticker flag or the DragView's move flag is set;
     * resetStickerState clears both.
     */
    internal val isStickerChanged: Boolean
        get() = Sticker.valueChanged || drag_view.isMoveChanged

    internal fun resetStickerState() {
        Sticker.valueChanged = false
        drag_view.isMoveChanged = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // For request code 3, a long toast about the storage permission is shown when
        // verifyPermissions reports that not all permissions were granted.
        when (requestCode) {
            3 -> {
                if (!com.landarix.mprinter.utils.PermissionsUtils.verifyPermissions(grantResults)) {
                    ToastUtils.showLong("在设置-应用-印先森-权限中开启存储空间权限")
                }
            }
        }
    }
}
