/*
 * Shows the fragment's current picture in its viewer: run picks Glide or a direct file decode by
 * mResourceName, puts the bitmap into mPvViewer and makes the viewer and mViewMask visible.
 * Because it touches views, it has to run on the main thread while the fragment is attached.
 */
package com.landarix.mprinter.ui.print.scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.management.question.PictureRecordFragment
import java.io.File
import java.io.FileInputStream

/**
 * 在查看器中展示错题图片
 */
internal class QuestionDetailFragmentShowViewer(private val jsInterface: QuestionDetailFragment.JavaScriptinterface) :
    Runnable {
    override fun run() {
        // Only PictureRecordFragment records load through Glide, asynchronously, with a
        // placeholder and centre crop. Every other source decodes mPath as a local file on this
        // thread.
        if (jsInterface.fragment.mResourceName != null && jsInterface.fragment.mResourceName == PictureRecordFragment::class.java.simpleName) {
            val requestOptions = RequestOptions()
            requestOptions.placeholder(R.mipmap.ic_default)
            requestOptions.centerCrop()
            // Glide.with(activity) binds the request to the activity's lifecycle; activity!!
            // throws if the fragment is detached.
            Glide.with(jsInterface.fragment.activity!!)
                .asBitmap()
                .load(jsInterface.fragment.mPath)
                .apply(requestOptions)
                .into(object : SimpleTarget<Bitmap>() {
                    // Called later on the main thread once the bitmap is ready; mPvViewer must
                    // still be set by then.
                    override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                        jsInterface.fragment.mPvViewer!!.setImageBitmap(bitmap)
                    }
                })
        } else {
            // A missing file throws FileNotFoundException here; an undecodable file gives null,
            // which clears the viewer.
            jsInterface.fragment.mPvViewer!!.setImageBitmap(BitmapFactory.decodeStream(FileInputStream(File(jsInterface.fragment.mPath))))
        }
        // Both views appear in either branch. On the Glide path, the placeholder shows until the
        // bitmap arrives.
        jsInterface.fragment.mViewMask!!.visibility = View.VISIBLE
        jsInterface.fragment.mPvViewer!!.visibility = View.VISIBLE
    }
}
