/*
 * Shows a full image from the path passed in the fragment arguments, with close, edit and print
 * buttons. The edit and print buttons each load the same path again as a Bitmap. If the storage
 * check passes, they save it to a newly named JPEG file. Edit then opens StickerFragment on that
 * file inside a BackAbleActivity, and print hands it to printIt. newBundle builds the arguments
 * that onViewCreated reads. A denied result for request code 3 produces a toast.
 */
package com.landarix.mprinter.ui.holidays

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.print.Sticker.StickerFragment
import com.landarix.mprinter.utils.ImageUtils
import com.landarix.mprinter.utils.PermissionsUtils
import me.iwf.photopicker.utils.PermissionsUtils as PhotoPickerPermissionsUtils

import java.util.Arrays

class HolidayDetailFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_holiday_detail, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no arguments, none of the image or button views are set up, so every button stays
        // without a listener.
        arguments?.let {
            // path is null when the bundle lacks the key, and it is passed to every Glide load
            // below as is.
            val path = it.getString(BUNDLE_ARGS_PATH)

            val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
            // The displayed image uses full disk caching, as the edit handler's bitmap load also
            // does.
            Glide.with(requireView().findViewById<ImageView>(R.id.holiday_image))
                    .load(path)
                    .apply(options)
                    .into(requireView().findViewById<ImageView>(R.id.holiday_image))
            requireView().findViewById<ImageView>(R.id.close_btn).setOnClickListener {
                finish()
            }
            requireView().findViewById<ImageView>(R.id.editor_btn).setOnClickListener {
                val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                // The target's onResourceReady fires only when the bitmap loads, so a failed load
                // makes the tap do nothing.
                Glide.with(this)
                        .asBitmap()
                        .load(path)
                        .apply(options)
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                // The file is written and the editor opened only when the storage
                                // check returns true. Otherwise the bitmap is dropped and the user
                                // must tap again.
                                if (PhotoPickerPermissionsUtils.checkWriteStoragePermission(this@HolidayDetailFragment)) {
                                    val jpgFilename = ImageUtils.getJPGSFileName()
                                    ImageUtils.saveToJPEGFile(jpgFilename, false, resource)
                                    // StickerFragment gets an empty first argument and the name of
                                    // the JPEG just saved.
                                    startActivity(BackAbleActivity.newIntent(
                                            StickerFragment::class.java,
                                            StickerFragment.newBundle("", jpgFilename)
                                    ))
                                }
                            }
                        })
            }

            requireView().findViewById<ImageView>(R.id.printer_btn).setOnClickListener {
                // Unlike the edit handler, this load applies no RequestOptions, so Glide's default
                // caching applies.
                Glide.with(this)
                        .asBitmap()
                        .load(path)
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                if (PhotoPickerPermissionsUtils.checkWriteStoragePermission(this@HolidayDetailFragment)) {
                                    val jpgFilename = ImageUtils.getJPGSFileName()
                                    ImageUtils.saveToJPEGFile(jpgFilename, false, resource)
                                    // The single saved file is passed to printIt as a one-element
                                    // list.
                                    printIt(Arrays.asList(jpgFilename))
                                }
                            }
                        })
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 3 is handled; if the grant is denied, a long toast points the user to
        // the storage permission setting.
        if (requestCode == 3) {
            if (!PermissionsUtils.verifyPermissions(grantResults)) {
                ToastUtils.showLong("在设置-应用-印先森-权限中开启存储空间权限")
            }
        }
    }

    companion object {
        const val BUNDLE_ARGS_PATH = "BUNDLE_ARGS_PATH"

        /**
         * Builds the arguments that onViewCreated reads back, storing the image path under
         * BUNDLE_ARGS_PATH.
         */
        fun newBundle(path: String): Bundle {
            val bundle = Bundle()
            bundle.putString(BUNDLE_ARGS_PATH, path)
            return bundle
        }
    }
}
