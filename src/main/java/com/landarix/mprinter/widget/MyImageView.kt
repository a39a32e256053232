package com.landarix.mprinter.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * The image view of a picture, emoji or QR-code sticker: the picture is its background, so it
 * stretches to whatever size the sticker's box gives it.
 */
class MyImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImageView(context, attrs, defStyleAttr)
