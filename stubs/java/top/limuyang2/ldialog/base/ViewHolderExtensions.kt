// Stand-in for LDialog (top.limuyang2.ldialog): shorthands on a dialog's ViewHolder.
package top.limuyang2.ldialog.base

import android.view.View
import android.widget.TextView

fun ViewHolder.setText(viewId: Int, text: CharSequence?) {
    getView<TextView>(viewId).text = text
}

fun ViewHolder.setText(viewId: Int, strId: Int) {
    getView<TextView>(viewId).setText(strId)
}

fun ViewHolder.setOnClickListener(viewId: Int, listener: View.OnClickListener?) {
    getView<View>(viewId).setOnClickListener(listener)
}
