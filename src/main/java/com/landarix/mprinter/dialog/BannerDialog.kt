/*
 * Shows a banner on a transparent background, with an image fetched by URL and drawn with rounded
 * corners. Callers build it through init, which stores the image URL and the jump URL in the
 * fragment arguments. viewHandler reads them back when the dialog_banner layout is bound. Tapping
 * the image opens the jump URL in a web page hosted by BackAbleActivity and then closes the
 * dialog. Tapping the empty area only closes it.
 */
package com.landarix.mprinter.dialog

import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.SimpleWebFragment

import top.limuyang2.ldialog.base.BaseLDialog
import top.limuyang2.ldialog.base.ViewHandlerListener
import top.limuyang2.ldialog.base.ViewHolder

class BannerDialog : BaseLDialog<BannerDialog>() {
    companion object {
        private const val BUNDLE_IMAGE_URL = "BUNDLE_IMAGE_URL"
        private const val BUNDLE_JUMP_URL = "BUNDLE_JUMP_URL"
        var FIRST_SHOW = false

        /**
         * The URLs go into arguments rather than fields, so they are restored if the fragment is
         * recreated. Outside taps are turned off, which leaves empty_view as the way to close the
         * dialog without following the link.
         */
        fun init(fragmentManager: FragmentManager, imageUrl: String, jumpUrl: String): BannerDialog {
            val dialog = BannerDialog().apply {
                setFragmentManager(fragmentManager)
                arguments = Bundle().apply {
                    putString(BUNDLE_IMAGE_URL, imageUrl)
                    putString(BUNDLE_JUMP_URL, jumpUrl)
                }
                setBackgroundDrawableRes(R.color.transparent)
                setCancelableOutside(false)
            }
            return dialog
        }
    }

    override fun viewHandler(): ViewHandlerListener {
        return object : ViewHandlerListener() {
            override fun convertView(holder: ViewHolder, dialog: BaseLDialog<*>) {
                val imageView = holder.getView<ImageView>(R.id.image_view)
                // The corner radius is 60 pixels. The welcome image shows until the download
                // finishes, and Glide keeps both the source and the transformed image in its disk
                // cache.
                val roundedCorners = RoundedCorners(60)
                val options = RequestOptions.bitmapTransform(roundedCorners)
                    .placeholder(R.mipmap.welcome)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                Glide.with(context!!)
                    .load(arguments?.getString(BUNDLE_IMAGE_URL))
                    .apply(options)
                    .into(imageView)
                imageView.setOnClickListener {
                    // The tap is acted on only while the fragment is still attached, so a late tap
                    // after dismissal does nothing. dismissAllowingStateLoss still closes the
                    // dialog if the activity has already saved its state.
                    if (isAdded && fragmentManager != null) {
                        val jumpUrl = arguments?.getString(BUNDLE_JUMP_URL)
                        // When the jump URL is missing, navigation is skipped but the dialog is
                        // still dismissed.
                        jumpUrl?.let {  url ->
                            startActivity(
                                BackAbleActivity.newIntent(
                                    SimpleWebFragment::class.java,
                                    SimpleWebFragment.newBundle(url, false)
                                )
                            )
                        }
                        this@BannerDialog?.dismissAllowingStateLoss()
                    }
                }
                holder.getView<View>(R.id.empty_view).setOnClickListener {
                    if (isAdded && fragmentManager != null) {
                        this@BannerDialog?.dismissAllowingStateLoss()
                    }
                }
            }
        }
    }

    override fun layoutRes() = R.layout.dialog_banner

    override fun layoutView(): View? {
        return null
    }

}
