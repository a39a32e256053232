/*
 * Shows the wrong-subject print screen's title bar and opens its follow-on screens inside
 * BackAbleActivity. The take-picture button starts CameraViewFragment straight away when the
 * photopicker PermissionsUtils.checkCameraPermission(this) returns true. Otherwise
 * onRequestPermissionsResult handles request code 1: it opens the same camera screen if the grants
 * pass, or shows a long toast. The right-hand icon leads to WrongBookListFragment.
 */
package com.landarix.mprinter.ui.print.wrongbook

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.print.scan.CameraActivity
import me.iwf.photopicker.utils.PermissionsUtils

class WrongBookFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wrong_book, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // set up bar
        requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.print_worngsubject)
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        requireView().findViewById<ImageView>(R.id.iv_takePicture).setOnClickListener {
            // When this returns false nothing opens here, and the camera screen is started later
            // from onRequestPermissionsResult instead.
            if (PermissionsUtils.checkCameraPermission(this)) {
                startActivity(BackAbleActivity.newIntent(CameraViewFragment::class.java))
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_right).setImageResource(R.mipmap.topicon05)
        requireView().findViewById<ImageView>(R.id.iv_right).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            // Returns early when isClickFast(this) reports a rapid repeat tap, so no second list
            // screen is started.
            if (isClickFast(this)) return@setOnClickListener
            startActivity(BackAbleActivity.newIntent(WrongBookListFragment::class.java))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only request code 1 is handled; for any other code just the super call runs.
        if (requestCode == 1) {
            // This is the app's own verifyPermissions helper, not the photopicker PermissionsUtils
            // used for the first check.
            if (com.landarix.mprinter.utils.PermissionsUtils.verifyPermissions(grantResults)) {
                startActivity(BackAbleActivity.newIntent(CameraViewFragment::class.java))
            } else {
                ToastUtils.showLong("在设置-应用-印先森-权限中开启相机权限")
            }
        }
    }

}
