/*
 * Shows a permission prompt whose entry and exit are animated. Callers chain the setters before
 * showing it, because onCreate reads the stored text and type to fill the views. Type "0" shows
 * the open-permission header and the tip layout. Type "1" shows the apply-permission header and
 * hides the tip. Cancelling plays the modal-out animation. When that animation ends, the content
 * is hidden and the base class closes the dialog. Confirm only reports the dialog and its type to
 * the listener, so closing is left to the listener.
 */
package com.landarix.mprinter.dialog.permission

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.landarix.mprinter.R
import com.landarix.mprinter.utils.OptAnimationLoader

class AllowPermissionsDialog(context: Context) : Dialog(context, R.style.Dialog_Alert_Theme),
    View.OnClickListener {
    private var mDialogView: View? = null
    /**
     * The casts require both anim resources to have a set as their root element.
     */
    private var mModalInAnim: AnimationSet = OptAnimationLoader.loadAnimation(context, R.anim.modal_in) as AnimationSet
    private var mModalOutAnim: AnimationSet = OptAnimationLoader.loadAnimation(context, R.anim.modal_out) as AnimationSet
    private var mType = PERMISSION_OPEN_TYPE
    private var mPermissions = ""
    private var mListener: AllowPermissionActionListener? = null
    private var mCloseFromCancel = false

    companion object {
        const val PERMISSION_OPEN_TYPE = "0"
        const val PERMISSION_SETTING_TYPE = "1"
    }

    init {
        setCancelable(true)
        setCanceledOnTouchOutside(false)

        mModalOutAnim.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                mDialogView?.visibility = View.GONE
                // Close the dialog only once the modal-out animation has finished
                mDialogView?.post {
                    // This flag chooses whether the base class cancel or dismiss closes the
                    // dialog.
                    if (mCloseFromCancel) {
                        super@AllowPermissionsDialog.cancel()
                    } else {
                        super@AllowPermissionsDialog.dismiss()
                    }
                }
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.allow_permission_dialog)
        window?.let {
            // The window's content view is the view that both modal animations run on.
            mDialogView = it.decorView.findViewById(android.R.id.content) as View
        }
        initView()
        initListener()
    }

    /**
     * This runs from onCreate, which happens only once per dialog, so setter calls made after the
     * first show do not refresh these views.
     */
    private fun initView() {
        findViewById<TextView>(R.id.permissionsTextView)?.text = mPermissions

        // A type string other than these two matches neither branch and leaves the header and tip
        // layout as the layout defines them.
        when (mType) {
            PERMISSION_OPEN_TYPE -> {
                findViewById<TextView>(R.id.headerView).text = context.getString(R.string.open_permission)
                findViewById<LinearLayout>(R.id.permissionTipLayout)?.visibility = View.VISIBLE
            }
            PERMISSION_SETTING_TYPE -> {
                findViewById<TextView>(R.id.headerView).text = context.getString(R.string.apply_permission)
                findViewById<LinearLayout>(R.id.permissionTipLayout)?.visibility = View.GONE
            }
        }

    }

    /**
     * The in-animation replays every time the dialog becomes visible.
     */
    override fun onStart() {
        mDialogView?.visibility = View.VISIBLE
        mDialogView?.startAnimation(mModalInAnim)
    }


    /**
     * Back presses and cancel calls go through the exit animation. dismiss is not overridden, so
     * calling it directly closes the dialog without animating.
     */
    override fun cancel() {
        dismissWithAnimation()
    }

    private fun dismissWithAnimation() {
        mDialogView?.startAnimation(mModalOutAnim)
    }

    private fun initListener() {
        findViewById<Button>(R.id.btn_confirm)?.setOnClickListener(this)
    }

    fun setPermissionText(permissions: String): AllowPermissionsDialog {
        this.mPermissions = permissions
        return this
    }

    fun setDialogType(type: String): AllowPermissionsDialog {
        mType = type
        return this
    }

    fun setListener(listener: AllowPermissionActionListener): AllowPermissionsDialog {
        mListener = listener
        return this
    }

    interface AllowPermissionActionListener {
        fun onClick(dialog: AllowPermissionsDialog, type: String)
    }

    /**
     * Only the confirm button is wired to this listener, and the dialog stays open after reporting
     * the click.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_confirm -> {
                mListener?.onClick(this, mType)
            }
        }
    }
}
