package com.landarix.mprinter.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

/**
 * Immersive status bar: the content is laid out under a transparent (or translucent black) bar.
 */
object StatusBarUtils {

    /**
     * [view], when given, is pushed down by the status bar's height so it is not covered;
     * [alpha] (0..1) is the darkness of the bar drawn over the content.
     */
    @JvmStatic
    @JvmOverloads
    fun immersiveStatusBar(activity: Activity, view: View? = null, alpha: Float = 0f) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return
        val window = activity.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.statusBarColor = Color.argb((alpha.coerceIn(0f, 1f) * 255).toInt(), 0, 0, 0)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (view != null) {
            view.setPadding(view.paddingLeft, view.paddingTop + getStatusBarHeight(activity),
                    view.paddingRight, view.paddingBottom)
        }
    }

    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resId > 0) context.resources.getDimensionPixelSize(resId) else 0
    }
}
