/*
 * Hosts a PhotoPickerFragment inside its own screen with a back button and a confirm button.
 * Callers build the arguments with newBundle, and onViewCreated turns them into the picker and
 * adds it to R.id.container. The confirm handler is installed only once the read-storage
 * permission is granted, either at view creation or from the permission result, and it reads the
 * picker adapter's selection.
 */
package com.landarix.mprinter.ui.print.scan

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
import me.iwf.photopicker.fragment.PhotoPickerFragment

/**
 * Picks one picture from the album (or the picker's camera tile) and returns its path to the host
 * activity under "SELECTED_IMAGE_PATH". The picker grid is a child PhotoPickerFragment set up from
 * the newBundle arguments.
 */
class ImagePickerFragment : BaseFragment() {

    /**
     * Argument keys shared by newBundle and onViewCreated; renaming one in only one place makes
     * the picker fall back to its defaults.
     */
    companion object {
        private const val SHOW_CAMERA = "SHOW_CAMERA"
        private const val SHOW_GIF = "SHOW_GIF"
        private const val PREVIEW_ENABLED = "PREVIEW_ENABLED"
        private const val COLUMN_NUMBER = "COLUMN_NUMBER"
        private const val MAX_COUNT = "MAX_COUNT"
        private const val ORIGINAL_PHOTOS = "ORIGINAL_PHOTOS"
        private const val DIR_NAME = "DIR_NAME"

        @JvmStatic
        fun newBundle(
            showCamera: Boolean,
            showGif: Boolean,
            previewEnabled: Boolean,
            columnNumber: Int,
            maxCount: Int,
            originalPhotos: ArrayList<String>?,
            dirName: String
        ): Bundle {
            return Bundle().apply {
                putBoolean(SHOW_CAMERA, showCamera)
                putBoolean(SHOW_GIF, showGif)
                putBoolean(PREVIEW_ENABLED, previewEnabled)
                putInt(COLUMN_NUMBER, columnNumber)
                putInt(MAX_COUNT, maxCount)
                // originalPhotos may be null; it is passed on to the picker unchanged.
                putStringArrayList(ORIGINAL_PHOTOS, originalPhotos)
                putString(DIR_NAME, dirName)
            }
        }
    }

    private lateinit var photoPickerFragment: PhotoPickerFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_title).setText(R.string.print_selectimg)
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // Without arguments every value takes its default below: camera tile shown, no GIFs,
        // preview on, 3 columns, at most one photo.
        val args = arguments ?: Bundle()
        photoPickerFragment = PhotoPickerFragment.newInstance(
            args.getBoolean(SHOW_CAMERA, true),
            args.getBoolean(SHOW_GIF, false),
            args.getBoolean(PREVIEW_ENABLED, true),
            args.getInt(COLUMN_NUMBER, 3),
            args.getInt(MAX_COUNT, 1),
            args.getStringArrayList(ORIGINAL_PHOTOS),
            args.getString(DIR_NAME, "")
        )
        // The picker is a child fragment, so it lives and dies with this one.
        FragmentUtils.add(childFragmentManager, photoPickerFragment, R.id.container)
        // The album can only be read with the storage permission; until it is granted, confirm
        // does nothing.
        if (PermissionsUtils.checkReadStoragePermission(activity!!)) {
            initConfirm()
        }
    }

    private fun initConfirm() {
        // Called again after a later grant, it only replaces the same listener; view!! needs the
        // view to exist, which holds for both callers.
        view!!.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            val selectedPhotos = photoPickerFragment.photoGridAdapter.selectedPhotoPaths
            // Only the first selected path is returned, even if MAX_COUNT allowed more.
            if (selectedPhotos != null && selectedPhotos.size > 0) {
                val intent = Intent()
                intent.putExtra("SELECTED_IMAGE_PATH", selectedPhotos[0])
                activity?.setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                // With nothing selected the screen stays open and the img_atless string is shown
                // as a long toast.
                ToastUtils.showLong(resources.getString(R.string.img_atless))
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any request code is accepted; verifyPermissions judges only grantResults, and on refusal
        // confirm stays without a listener.
        if (PermissionsUtils.verifyPermissions(grantResults)) {
            initConfirm()
        }
    }
}
