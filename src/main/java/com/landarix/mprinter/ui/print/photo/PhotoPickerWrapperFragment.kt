/*
 * Hosts a third-party photo picker grid under a back button, a title and a confirm button, and
 * hands the chosen photo paths back to the hosting activity as a result. The picker child is added
 * when the view is created, whatever the permission state. The confirm button only gets its
 * listener once read-storage permission is known to be granted, either straight away in
 * onViewCreated or later through onRequestPermissionsResult. newBundle builds the arguments that
 * decide whether the picker offers a camera entry.
 */
package com.landarix.mprinter.ui.print.photo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.FragmentUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.utils.PermissionsUtils

import java.io.Serializable

import me.iwf.photopicker.fragment.PhotoPickerFragment

class PhotoPickerWrapperFragment : BaseFragment() {

    companion object {
        private var SHOW_CAMERA_PARAM = "SHOW_CAMERA_PARAM"
        /**
         * If these arguments are never set, onViewCreated still shows the camera entry, because it
         * falls back to true.
         */
        fun newBundle(showCamera: Boolean): Bundle {
            return Bundle().apply {
                putBoolean(SHOW_CAMERA_PARAM, showCamera)
            }
        }
    }

    private var permissionsGranted = false
    private lateinit var photoPickerFragment: PhotoPickerFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_photo_picker_wrapper, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The activity is force-unwrapped, so this throws if the fragment is not attached to an
        // activity at this point.
        permissionsGranted = PermissionsUtils.checkReadStoragePermission(activity!!)
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // The camera flag is true both when the key is missing and when there are no arguments at
        // all.
        photoPickerFragment = PhotoPickerFragment.newInstance(arguments?.getBoolean(SHOW_CAMERA_PARAM, true)
                ?: true, false, false, 3, 1, null, "mprinter")
        FragmentUtils.add(childFragmentManager, photoPickerFragment, R.id.container)
        // Without permission the confirm button has no listener, so tapping it does nothing until
        // a granted permission result calls initView.
        if (permissionsGranted) {
            initView()
        }
        view.findViewById<TextView>(R.id.tv_title).setText(R.string.print_selectimg)
    }

    /**
     * Needs a non-null view. A second call only replaces the earlier click listener, so wiring
     * twice does no harm.
     */
    fun initView() {
        view!!.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            val selectedPhotos = if (photoPickerFragment != null) photoPickerFragment.photoGridAdapter.selectedPhotoPaths else null
            // With two selected paths, the activity gets RESULT_OK and a SELECTED_PHOTOS extra
            // holding both paths, then the screen closes. With zero paths, a toast appears and the
            // screen stays open.
            if (selectedPhotos != null && selectedPhotos.size > 0) {
                val intent = Intent()
                intent.putExtra("SELECTED_PHOTOS", selectedPhotos as Serializable)
                activity?.setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                ToastUtils.showLong(resources.getString(R.string.img_atless))
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code is not checked, so every permission result that
        // PermissionsUtils.verifyPermissions accepts marks permission as granted and wires the
        // confirm button.
        if (PermissionsUtils.verifyPermissions(grantResults)) {
            permissionsGranted = true
            initView()
        }
    }


}
