/*
 * A TextView that applies one of the bundled fonts by asset file name through TypefaceHelper, on
 * every API level. The constructors only store the context and the XML attributes. The font is
 * chosen in onDraw: the default simpleFont when no attributes were given, or otherwise the value
 * read by setTypefaceFromXml, which reuses the FontSuperTextView styleable.
 */
package com.landarix.mprinter.widget.textview

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import com.landarix.mprinter.R
import com.landarix.mprinter.utils.TypefaceHelper

class FontTextView : TextView, FontTextViewImp {

    constructor(context: Context) : super(context) {
        mContext = context
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
        mAttrs = attrs
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        mContext = context
        mAttrs = attrs
    }

    var mContext: Context? = null
    var mAttrs: AttributeSet? = null
    val simpleFont = R.font.fangzhengdier


    /**
     * The font is reapplied on every draw after the base drawing, and font padding is turned off
     * each time as well.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (mAttrs == null) {
            setFontType(context, simpleFont)
        } else {
            setTypefaceFromXml(context, mAttrs!!)
        }
        setIncludeFontPadding(false)
    }

    override fun setFontType(context: Context, font: Int) {
        var fontName: String?  = null
        // Ids other than the three listed leave fontName null, and the current typeface is left
        // unchanged.
        when (font) {
            R.font.fangzhengdier -> fontName = "fangzhengdier.ttf"
            R.font.sgss_medium -> fontName = "sgss_medium.otf"
            R.font.sgss_regular -> fontName = "sgss_regular.otf"
        }
        var typeface: Typeface? = null
        fontName?.let {
            typeface = TypefaceHelper.get(context, it)
        }
        typeface?.let {
            setTypeface(it)
        }
    }

    override fun setTypefaceFromXml(context: Context, attrs: AttributeSet) {
        val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.FontSuperTextView)
        val typeIndex: Int
        var fontFamily: Int = R.font.sgss_regular
        // Attribute value 1 selects fangzhengdier and 2 selects sgss_medium; 0, a missing
        // attribute or any other value falls back to sgss_regular.
        typeIndex = a.getInteger(0, 0)

        when (typeIndex) {
            1 -> fontFamily = R.font.fangzhengdier
            2 -> fontFamily = R.font.sgss_medium
            else -> {}
        }

        setFontType(context, fontFamily)
        a.recycle()
    }


}
