// Stand-in for LDialog (top.limuyang2.ldialog): the general dialog, built with LDialog.init(fm)
// and chained setters; its content comes from setLayoutRes and is bound by the
// ViewHandlerListener given to setViewHandlerListener.
package top.limuyang2.ldialog

import android.support.v4.app.FragmentManager
import android.view.View
import top.limuyang2.ldialog.base.BaseLDialog
import top.limuyang2.ldialog.base.ViewHandlerListener

class LDialog : BaseLDialog<LDialog>() {
    private var mViewHandlerListener: ViewHandlerListener? = null

    /** Its handler is code, not state: recreated by the system, it closes instead. */
    override val closesWhenRecreated: Boolean = true

    override fun layoutRes(): Int = mLayoutRes

    override fun layoutView(): View? = null

    override fun viewHandler(): ViewHandlerListener? = mViewHandlerListener

    fun setViewHandlerListener(listener: ViewHandlerListener): LDialog {
        mViewHandlerListener = listener
        return this
    }

    companion object {
        @JvmStatic
        fun init(fragmentManager: FragmentManager): LDialog {
            return LDialog().setFragmentManager(fragmentManager)
        }
    }
}
