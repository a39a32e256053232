/*
 * Edits the styling of the sticker currently selected in the parent StickerFragment: bubble
 * background, text size and typeface, alignment, and bold, italic and underline. Four pages are
 * kept in viewList and shown by a NoScrollViewPager, and a RadioGroup follows the pager by sharing
 * an index with radioButtonList. Each control listener reads the Sticker.Text tag through
 * getParam, applies the change to the KnifeText views from getTextView, and then stores it back in
 * that tag. initParam works the other way and copies a tag's values into the controls. The parent
 * must be a StickerFragment whose view holds drag_view, edittext, edittext2 and scroll_view.
 */
package com.landarix.mprinter.ui.print.Sticker

import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.FragmentUtils
import com.landarix.draglayout.DragView
import com.landarix.draglayout.MoveLayout
import com.landarix.mprinter.Constant
import com.landarix.mprinter.R
import com.landarix.mprinter.data.entity.Sticker
import com.landarix.mprinter.ui.EditViewDialogFragment
import com.landarix.mprinter.utils.PermissionsUtils
import com.landarix.mprinter.widget.MyFrameLayout
import com.landarix.mprinter.widget.NoScrollViewPager
import com.landarix.mprinter.widget.TypefaceListView
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

import io.github.mthli.knife.KnifeText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TextParamFragment : Fragment() {
    /**
     * The four pages in the order the pager shows them. Index i here must match index i in
     * radioButtonList, because the adapter, the page listener and the radio listener all translate
     * through that shared index.
     */
    private val viewList = ArrayList<View>()
    /**
     * Tab ids in page order. Moving an entry here without moving its page in onViewCreated would
     * send a tab to the wrong page.
     */
    private val radioButtonList = arrayListOf(
        R.id.rb_bubbling,
        R.id.rb_text_size_typeface,
        R.id.rb_alignment,
        R.id.rb_font_style
    )

    /**
     * Each page is inflated without a parent, so the root layout params in its XML are not
     * applied. The lazy delegate inflates it on first access from onViewCreated, when context is
     * available.
     */
    private val bubblingView: View by lazy {
        LayoutInflater.from(context)
            .inflate(R.layout.fragment_bubbling, null)
    }
    private val fontView: View by lazy {
        LayoutInflater.from(context)
            .inflate(R.layout.fragment_typeface, null)
    }
    private val alignmentView: View by lazy {
        LayoutInflater.from(context)
            .inflate(R.layout.fragment_alignment, null)
    }
    private val fontStypeView: View by lazy {
        LayoutInflater.from(context)
            .inflate(R.layout.fragment_font_style, null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_text_param, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adds must follow the same order as radioButtonList, with bubbling at index 0 and
        // font style at index 3.
        viewList.add(bubblingView)
        viewList.add(fontView)
        viewList.add(alignmentView)
        viewList.add(fontStypeView)
        initBubbling(bubblingView)
        initFont(fontView)
        initAlignment(alignmentView)
        initFontStype(fontStypeView)

        // The typeface list is filled now only if write-storage permission is already held. If it
        // is not, onRequestPermissionsResult fills it later.
        if (PermissionsUtils.checkWriteStoragePermission(this)) {
            fontView.findViewById<TypefaceListView>(R.id.recyclerview).initTypeface()
        }
        // The page View itself is the key object for each position, so isViewFromObject only has
        // to compare the view with that key.
        requireView().findViewById<NoScrollViewPager>(R.id.viewpager).adapter = object : PagerAdapter() {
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
        requireView().findViewById<NoScrollViewPager>(R.id.viewpager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                // Selecting a page checks the tab at the same index. RadioGroup.check does nothing
                // when that id is already checked, so this does not set off an endless loop with
                // the radio listener below.
                override fun onPageSelected(position: Int) {
                    requireView().findViewById<RadioGroup>(R.id.radio_group)
                        .check(radioButtonList[position])
                }

                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }
            })
        requireView().findViewById<RadioGroup>(R.id.radio_group)
            .setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                // indexOf turns the checked tab id back into a page index. For example, checking
                // rb_alignment gives index 2, which is the alignment page.
                override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                    requireView().findViewById<NoScrollViewPager>(R.id.viewpager)
                        .currentItem = radioButtonList.indexOf(checkedId)
                }
            })
        requireView().findViewById<ImageView>(R.id.iv_confirm).setOnClickListener {
            // The confirm button removes every fragment in this fragment's manager, including this
            // one, and then clears the parent's check. fragmentManager!! throws if the fragment is
            // already detached.
            FragmentUtils.removeAll(fragmentManager!!)
            (parentFragment as StickerFragment).clearCheck()

        }

        getDragView().setOnMoveLayoutSelectedListener(object : MoveLayout.OnMoveLayoutSelectedListener {
            // Pushes the tag of a newly selected sticker into the controls. A Sticker.Text with an
            // empty typeface is skipped, so the controls keep their previous values. Tags that are
            // not Sticker.Text pass through, but initParam ignores them.
            override fun onSelected(layout: MoveLayout) {
                val tag = layout.tag
                if (tag != null) {
                    if (tag is Sticker.Text && tag.typeface == "") return
                    initParam(tag)
                }
            }
        })
        // Sync the controls with the current sticker once the view is attached, when initParam's
        // isVisible holds.
        view.post { getParam()?.let { initParam(it) } }
        // Checking rb_bubbling fires the radio_group listener, which moves the pager to page 0, so
        // the bubble page is shown first.
        requireView().findViewById<RadioButton>(R.id.rb_bubbling).isEnabled = false
        requireView().findViewById<RadioButton>(R.id.rb_bubbling).isChecked = true
        requireView().findViewById<RadioButton>(R.id.rb_bubbling).isEnabled = true
        if (parentFragment != null) {
            // On each ACTION_DOWN in the parent's editor, the controls are refreshed from the
            // current sticker. Returning false lets the KnifeText still handle the touch itself.
            parentFragment!!.requireView().findViewById<KnifeText>(R.id.edittext).setOnTouchListener(object :
                View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        getParam()?.let { initParam(it) }
                    }
                    return false
                }
            })
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Loads the typeface list once the permission request with code 3 returns. This is the
        // path taken when the check in onViewCreated failed.
        if (requestCode == 3) {
            fontView.findViewById<TypefaceListView>(R.id.recyclerview).initTypeface()
        }
    }

    /**
     * Does nothing unless the fragment is visible and param is a Sticker.Text. Setting the
     * controls can fire their own listeners, which write the same values back to the current
     * sticker and its text views.
     */
    fun initParam(param: Any) {
        if (isVisible && param is Sticker.Text) {
            fontView.findViewById<IndicatorSeekBar>(R.id.isb).setProgress(param.size)
            fontView.findViewById<TypefaceListView>(R.id.recyclerview).setCurrentTypeface(param.typeface)
            alignmentView.findViewById<RadioButton>(R.id.rb_left).isEnabled = false
            alignmentView.findViewById<RadioButton>(R.id.rb_center).isEnabled = false
            alignmentView.findViewById<RadioButton>(R.id.rb_right).isEnabled = false
            // Maps align 0, 1 and 2 to left, center and right, and any other value to center. For
            // example, align 5 checks rb_center. If center was not already checked, the rg_place
            // listener then fires and rewrites align to 1.
            when (param.align) {
                0 -> {
                    alignmentView.findViewById<RadioGroup>(R.id.rg_place).check(R.id.rb_left)
                }
                1 -> {
                    alignmentView.findViewById<RadioGroup>(R.id.rg_place).check(R.id.rb_center)
                }
                2 -> {
                    alignmentView.findViewById<RadioGroup>(R.id.rg_place).check(R.id.rb_right)
                }
                else -> {
                    alignmentView.findViewById<RadioGroup>(R.id.rg_place).check(R.id.rb_center)
                }
            }
            alignmentView.findViewById<RadioButton>(R.id.rb_left).isEnabled = true
            alignmentView.findViewById<RadioButton>(R.id.rb_center).isEnabled = true
            alignmentView.findViewById<RadioButton>(R.id.rb_right).isEnabled = true
            fontStypeView.findViewById<CheckBox>(R.id.cb_textBlod).isEnabled = false
            fontStypeView.findViewById<CheckBox>(R.id.cb_textItalic).isEnabled = false
            fontStypeView.findViewById<CheckBox>(R.id.cb_textLine).isEnabled = false
            // A CheckBox only notifies its listener when its state changes. So only the styles
            // that differ from the previous sticker are applied again to the text views.
            fontStypeView.findViewById<CheckBox>(R.id.cb_textBlod).isChecked = param.isBold
            fontStypeView.findViewById<CheckBox>(R.id.cb_textItalic).isChecked = param.isItalic
            fontStypeView.findViewById<CheckBox>(R.id.cb_textLine).isChecked = param.hasLine
            fontStypeView.findViewById<CheckBox>(R.id.cb_textBlod).isEnabled = true
            fontStypeView.findViewById<CheckBox>(R.id.cb_textItalic).isEnabled = true
            fontStypeView.findViewById<CheckBox>(R.id.cb_textLine).isEnabled = true

        }

    }

    /**
     * Each of the eight thumbnails adds a new bubble sticker through loadBubble, using its own
     * resource. The first comes from mipmap and the rest from drawable.
     */
    private fun initBubbling(view: View) {
        view.findViewById<ImageView>(R.id.iv_stickText1).setOnClickListener {
            loadBubble(R.mipmap.bianjizt1_bigico01)
        }
        view.findViewById<ImageView>(R.id.iv_stickText2).setOnClickListener {
            loadBubble(R.drawable.bianjizt1_bigico02)

        }
        view.findViewById<ImageView>(R.id.iv_stickText3).setOnClickListener {
            loadBubble(R.drawable.bianjizt1_bigico03)

        }

        view.findViewById<ImageView>(R.id.iv_stickText4).setOnClickListener {
            loadBubble(R.drawable.bianjizt1_bigico04)
        }

        view.findViewById<ImageView>(R.id.iv_stickText5).setOnClickListener {
            loadBubble(R.drawable.bianjizt1_bigico05)
        }

        view.findViewById<ImageView>(R.id.iv_stickText6).setOnClickListener {
            loadBubble(R.drawable.bianjizt1_bigico06)
        }

        view.findViewById<ImageView>(R.id.iv_stickText7).setOnClickListener {
            loadBubble(R.drawable.bianjizt1_bigico07)
        }

        view.findViewById<ImageView>(R.id.iv_stickText8).setOnClickListener {
            loadBubble(R.drawable.bianjizt1_bigico08)
        }


    }

    private fun initFont(view: View) {
        view.findViewById<IndicatorSeekBar>(R.id.isb)
            .setOnSeekChangeListener(object : OnSeekChangeListener {
                // Every KnifeText of the current sticker gets progressFloat through the textSize
                // setter, which uses SP units. The same float is then saved as the sticker's size,
                // so initParam can restore it with setProgress.
                override fun onSeeking(seekParams: SeekParams) {
                    if (getParam() is Sticker.Text) {
                        val stickerParam = getParam() as Sticker.Text
                        getTextView().forEach {
                            it.textSize = seekParams.progressFloat
                        }
                        stickerParam.size = seekParams.progressFloat
                    }
                }

                override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {

                }

                override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {

                }


            })

        // The typeface list is hidden when IS_INTERNATIONAL is set. The size seek bar stays in
        // use.
        if (Constant.IS_INTERNATIONAL) {
            view.findViewById<TypefaceListView>(R.id.recyclerview).visibility = View.GONE
        }
        view.findViewById<TypefaceListView>(R.id.recyclerview)
            .setOnTypefaceChange { path: String, typeface: Typeface ->
                if (getParam() is Sticker.Text) {
                    val stickerParam = getParam() as Sticker.Text
                    getTextView().forEach {
                        it.setTypeface(typeface)
                    }
                    stickerParam.typeface = path
                }
            }

    }

    private fun initAlignment(view: View) {
        view.findViewById<RadioGroup>(R.id.rg_place)
            .setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                    // Gravity depends on the sticker kind. When resId is Int.MIN_VALUE, the
                    // parent's two editors are targeted and only horizontal gravity is used.
                    // Bubble stickers also center vertically. For example, rb_right on a bubble
                    // gives END or CENTER_VERTICAL and stores align 2.
                    if (getParam() is Sticker.Text) {
                        val stickerParam = getParam() as Sticker.Text
                        getTextView().forEach {
                            var right = Gravity.END or Gravity.CENTER_VERTICAL
                            var left = Gravity.START or Gravity.CENTER_VERTICAL
                            var middle = Gravity.CENTER
                            if (stickerParam.resId == Int.MIN_VALUE) {
                                right = Gravity.END
                                left = Gravity.START
                                middle = Gravity.CENTER_HORIZONTAL
                            }
                            when (checkedId) {
                                R.id.rb_left -> {
                                    it.gravity = left
                                    stickerParam.align = 0
                                }
                                R.id.rb_center -> {
                                    it.gravity = middle
                                    stickerParam.align = 1
                                }
                                R.id.rb_right -> {
                                    it.gravity = right
                                    stickerParam.align = 2
                                }
                            }
                        }
                    }
                }
            })
    }

    /**
     * The three checkboxes each pass their checked state to the matching KnifeText call on every
     * target view, and then save the same flag on the sticker.
     */
    private fun initFontStype(view: View) {

        view.findViewById<CheckBox>(R.id.cb_textBlod)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (getParam() is Sticker.Text) {
                        val stickerParam = getParam() as Sticker.Text
                        getTextView().forEach {
                            it.bold(isChecked)
                        }
                        stickerParam.isBold = isChecked
                    }
                }

            })
        view.findViewById<CheckBox>(R.id.cb_textItalic)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (getParam() is Sticker.Text) {
                        val stickerParam = getParam() as Sticker.Text
                        getTextView().forEach {
                            it.italic(isChecked)
                        }
                        stickerParam.isItalic = isChecked
                    }
                }

            })
        view.findViewById<CheckBox>(R.id.cb_textLine)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (getParam() is Sticker.Text) {
                        val stickerParam = getParam() as Sticker.Text
                        getTextView().forEach {
                            it.underline(isChecked)
                        }
                        stickerParam.hasLine = isChecked
                    }
                }

            })
    }

    /**
     * Builds a bubble sticker in two steps. First the image bounds are read on Dispatchers.IO.
     * Then, on the main thread, the background is set, the MoveLayout is added at the decoded
     * width and height, and the resource id is stored. The sticker layout is inflated before the
     * coroutine starts, on the calling thread.
     */
    private fun loadBubble(res: Int) {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.sticker_image_text, null, false)

        GlobalScope.launch(Dispatchers.IO) {
            val option = getImageOptions(res)
            withContext(Dispatchers.Main) {


                view.findViewById<MyFrameLayout>(R.id.bg_view).setBackgroundResource(res)

                // A fresh Sticker.Text becomes the tag of the new MoveLayout. resId is assigned
                // only after addDragView returns, and getTextView reads it to tell a bubble apart
                // from the Int.MIN_VALUE editor case.
                val param = Sticker.Text()
                val layout = getDragView().addDragView(
                    view,
                    option.outWidth,
                    option.outHeight,
                    param,
                    object : MoveLayout.OnMoveLayoutDoubleClickListener {
                        // Double-clicking opens a text edit dialog. The target KnifeText is taken
                        // from getTextView when the click happens, so the dialog's result goes to
                        // the sticker that was current at that moment.
                        override fun onDoubleClick(layout: MoveLayout) {
                            (parentFragment as StickerFragment).clearCheck()
                            val textView = getTextView().first()

                            parentFragment!!.requireView()
                                .findViewById<KnifeText>(R.id.edittext).clearFocus()
                            parentFragment!!.requireView()
                                .findViewById<KnifeText>(R.id.edittext2).clearFocus()

                            val fragment = EditViewDialogFragment()
                            // On confirm, the result is written to the captured view and to
                            // whichever sticker getParam returns at that time.
                            fragment.setOnConfirm { result: String ->
                                textView.setText(result)
                                if (getParam() is Sticker.Text) {
                                    val stickerParam = getParam() as Sticker.Text
                                    stickerParam.text = result
                                }
                            }
                            // The dialog is pre-filled only when the view already has text.
                            if (!TextUtils.isEmpty(textView.text.toString())) {
                                fragment.setText(textView.text.toString())
                            }
                            fragment.show((ActivityUtils.getTopActivity() as FragmentActivity).supportFragmentManager)
                            // While the soft keyboard reports a positive height, the parent's
                            // ScrollView scrolls to the sticker's top margin so the sticker stays
                            // on screen above the keyboard.
                            fragment.setOnSoftInputChangedListener { height: Int ->
                                if (height > 0) {
                                    if (parentFragment != null) {
                                        val scrollView = parentFragment!!.requireView().findViewById<ScrollView>(R.id.scroll_view)
                                        scrollView?.smoothScrollTo(
                                            0,
                                            (layout.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                                        )

                                    }

                                }
                            }

                        }

                    })
                (layout.tag as Sticker.Text).resId = res
                // Handler() is created inside the Main context, so it posts to the main looper.
                // Posting lets the new sticker be laid out before fullScroll moves to the bottom.
                Handler().post {
                    if (parentFragment != null) {
                        parentFragment!!.requireView().findViewById<ScrollView>(R.id.scroll_view)
                            ?.fullScroll(View.FOCUS_DOWN)

                    }
                }
                layout
            }
        }
    }

    /**
     * Returns the drag view's selected MoveLayout, or a new MoveLayout when none is selected.
     */
    private fun getCurrentMoveLayout() = getDragView().currentMoveLayout ?: MoveLayout(context)


    fun getDragView(): DragView {
        // Throws if there is no parent fragment or the parent has no view.
        return parentFragment!!.requireView().findViewById<DragView>(R.id.drag_view)
    }

    /**
     * Returns the tag of the parent's currentView, or null when nothing is current. The cast
     * throws if the parent is not a StickerFragment.
     */
    fun getParam(): Any? {
        return (parentFragment as StickerFragment).currentView?.let {
            val tag = it.tag
            return tag
        }

    }

    fun getTextView(): List<KnifeText> {
        // The cast throws when the current tag is null or not a Sticker.Text, which is why every
        // listener checks getParam first.
        val position = getParam() as Sticker.Text
        // A sticker whose resId is Int.MIN_VALUE is edited through the parent's two editors. Any
        // other sticker is edited through the textview inside the selected MoveLayout.
        val viewList = if (position.resId == Int.MIN_VALUE) {
            listOf(
                parentFragment!!.requireView().findViewById<KnifeText>(R.id.edittext),
                parentFragment!!.requireView().findViewById<KnifeText>(R.id.edittext2)
            )
        } else {
            listOf(getCurrentMoveLayout().contentView.findViewById<KnifeText>(R.id.textview))
        }

        return viewList
    }

    companion object {
        private const val PERMISSION_CODE_FIRST = 99
    }

    /**
     * loadBubble calls this off the main thread. Only the bounds are decoded, and their outWidth
     * and outHeight become the size of the new sticker.
     */
    fun getImageOptions(imageRes: Int): BitmapFactory.Options {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true //不加载bitmap到内存中
        BitmapFactory.decodeResource(resources, imageRes, options)  //加载bitmap的相关属性
        return options
    }
}
