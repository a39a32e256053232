/*
 * Sets the typeface of every text slot of a SuperTextView from a small set of bundled fonts. The
 * constructor with only a context applies fangzhengdier directly. The XML constructors instead
 * read an integer attribute in setTypefaceFromXml, which maps it to a font resource and hands it
 * to setFontType. setFontType loads the font from resources on API 26 and later, or by asset file
 * name through TypefaceHelper on older releases, then assigns it to all nine TextViews.
 */
package com.landarix.mprinter.widget.textview

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.widget.TextView
import com.allen.library.SuperTextView
import com.landarix.mprinter.R
import com.landarix.mprinter.utils.TypefaceHelper

class FontSuperTextView: SuperTextView, FontTextViewImp {
    var mContext: Context? = null

    constructor(context: Context) : super(context) {
        mContext = context
        setFontType(context, R.font.fangzhengdier)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
        setTypefaceFromXml(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        mContext = context
        setTypefaceFromXml(context, attrs)
    }


    override fun setTypefaceFromXml(context: Context, attrs: AttributeSet) {
        // Index 0 of the FontSuperTextView styleable selects the font; a missing attribute reads
        // as 0, so the regular font is the default.
        val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.FontSuperTextView)
        val typeIndex: Int
        var fontFamily: Int = R.font.sgss_regular
        typeIndex = a.getInteger(0, 0)

        // For example, a value of 2 gives sgss_medium, while 0, 3 or any other value keeps
        // sgss_regular.
        when (typeIndex) {
            1 -> fontFamily = R.font.fangzhengdier
            2 -> fontFamily = R.font.sgss_medium
            else -> {
            }
        }

        setFontType(context, fontFamily)
        // Recycled only after the value has been read and applied, since the TypedArray must not
        // be used once returned.
        a.recycle()

    }


    override fun setFontType(context: Context, font: Int) {
        val textViewLeftTop: TextView? = getLeftTopTextView()
        val textViewLeft: TextView? = getLeftTextView()
        val textViewLeftBottom: TextView? = getLeftBottomTextView()
        val textViewCenterTop: TextView? = getCenterTopTextView()
        val textViewCenter: TextView? = getCenterTextView()
        val textViewCenterBottom: TextView? = getCenterBottomTextView()
        val textViewRightTop: TextView? = getRightTopTextView()
        val textViewRight: TextView? = getRightTextView()
        val textViewRightBottom: TextView? = getRightBottomTextView()

        var typeface: Typeface? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            typeface = context.resources.getFont(font)
        } else {
            // Only the three known resource ids map to a file name; any other id leaves fontName
            // null, so no typeface is loaded and the slots keep their current font.
            var fontName: String?  = null
            when (font) {
                R.font.fangzhengdier -> fontName = "fangzhengdier.ttf"
                R.font.sgss_medium -> fontName = "sgss_medium.otf"
                R.font.sgss_regular -> fontName = "sgss_regular.otf"
            }
            fontName?.let {
                typeface = TypefaceHelper.get(context, it)
            }
        }

        // The slots are held as nullable, so only the ones that exist receive the typeface, and a
        // null typeface changes nothing.
        typeface?.let {
            textViewLeftTop?.typeface = it
            textViewLeft?.typeface = it
            textViewLeftBottom?.typeface = it
            textViewCenterTop?.typeface = it
            textViewCenter?.typeface = it
            textViewCenterBottom?.typeface = it
            textViewRightTop?.typeface = it
            textViewRight?.typeface = it
            textViewRightBottom?.typeface = it
        }
    }
}
