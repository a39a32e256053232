package com.landarix.mprinter.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The bubble behind a text sticker (layout sticker_image_text, id bg_view): a frame whose
 * background is the bubble art and whose child is the text.
 */
class MyFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr)
