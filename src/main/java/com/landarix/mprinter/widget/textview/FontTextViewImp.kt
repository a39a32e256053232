/*
 * Shared contract for views that apply a font by resource id or from XML attributes.
 */
package com.landarix.mprinter.widget.textview

import android.content.Context
import android.util.AttributeSet

interface FontTextViewImp {

    fun setFontType(context: Context, font: Int)

    fun setTypefaceFromXml(context: Context, attrs: AttributeSet)
}
