/*
 * Shows a swipeable full-screen gallery of materials passed in as JSON, with a bottom toolbar that
 * slides out of view and back on each page tap reported by a fragment. start() serializes the list
 * and the chosen index into a nested bundle, which initData() reads back after initViewPager() has
 * installed the adapter. Saving the current image first checks the storage permission; the result
 * arrives either at once or through onRequestPermissionsResult. A background task then downloads a
 * resized copy, writes it under a timestamped name and asks the media scanner to index it.
 */
package com.landarix.mprinter.ui.material.preview

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v4.view.animation.FastOutSlowInInterpolator

import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.landarix.fastcamera.utils.ScreenUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.ChannelInfoBean
import com.landarix.mprinter.ui.BaseActivity
import com.landarix.mprinter.ui.material.adapter.PreviewPagerAdapter
import com.landarix.mprinter.ui.material.listener.OnFragmentInteractionListener
import com.landarix.mprinter.ui.material.listener.PermissionListener
import com.landarix.mprinter.utils.FileUtils
import com.landarix.mprinter.utils.StatusBarUtils

import kotlinx.android.synthetic.main.activity_image_preview.*

import java.io.File

class ImagePreviewActivity : BaseActivity(), ViewPager.OnPageChangeListener, OnFragmentInteractionListener {

    private var mAdapter: PreviewPagerAdapter? = null
    private var mIsToolbarHide = false
    /**
     * Replaced whole by the parsed list in initData; it stays empty if the bundle carries no JSON.
     */
    private var mItems = mutableListOf<ChannelInfoBean.Data>()
    /**
     * Index of the page on screen; -1 until initData sets it, and onPageSelected relies on that to
     * skip resetting a previous page.
     */
    private var mCurrentPosition = -1
    /**
     * Maps a position to whether a save for it is running. The entry is set before the task starts
     * and cleared on failure and in onPostExecute.
     */
    @SuppressLint("UseSparseArrays")
    private val mDownloadingFlagMap = HashMap<Int, Boolean>()
    private var mPermissionListener: PermissionListener? = null

    /**
     * initView must run before initData, because initData casts viewPager.adapter to
     * PreviewPagerAdapter and needs it installed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)

        StatusBarUtils.immersiveStatusBar(this, null, 0f)
        initView()
        initData()
        initListener()
    }

    private fun initView() {
        initViewPager()
    }

    private fun initData() {
        val bundle = intent.getBundleExtra(BUNDLE)

        val json = bundle.getString(IMG_URLS)
        // The anonymous TypeToken subclass keeps the list's element type, so Gson builds Data
        // objects rather than generic maps.
        json?.let { mItems = Gson().fromJson(it, object : TypeToken<List<ChannelInfoBean.Data>>() {}.type) }

        mCurrentPosition = bundle.getInt(POSITION)

        (viewPager.adapter as PreviewPagerAdapter).apply {
            addAll(mItems)
            notifyDataSetChanged()
        }

        // Setting currentItem only after the adapter is filled lets the pager open on the item
        // that was tapped.
        viewPager.currentItem = mCurrentPosition
    }

    private fun initListener() {
        button_save.setOnClickListener {
            downloadImg()
        }

        button_edit.setOnClickListener {

        }

        button_print.setOnClickListener {

        }
    }

    private fun initViewPager() {
        viewPager.addOnPageChangeListener(this)
        mAdapter = PreviewPagerAdapter(supportFragmentManager, null)
        viewPager.adapter = mAdapter
    }

    /**
     * Tap handler for the page fragments. While the toolbar is shown it moves down by its measured
     * height, and while hidden it moves up by the same amount. translationYBy is relative, so each
     * tap undoes the previous one.
     */
    override fun onClick() {
        if (mIsToolbarHide) {
            bottom_toolbar.animate().apply {
                interpolator = FastOutSlowInInterpolator()
                translationYBy(-bottom_toolbar.measuredHeight.toFloat())
                start()
            }
        } else {
            bottom_toolbar.animate().apply {
                interpolator = FastOutSlowInInterpolator()
                translationYBy(bottom_toolbar.measuredHeight.toFloat())
                start()
            }
        }

        mIsToolbarHide = !mIsToolbarHide
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * Before the new position is stored, the fragment of the page being left is fetched through
     * the adapter's instantiateItem and has resetView called on it.
     */
    override fun onPageSelected(position: Int) {
        val adapter = viewPager.adapter as PreviewPagerAdapter
        if (mCurrentPosition != -1 && mCurrentPosition != position) {
            val fragment = adapter.instantiateItem(viewPager, mCurrentPosition) as PreviewItemFragment
            fragment.resetView()
        }
        mCurrentPosition = position
    }

    /**
     * Keeps the position it was started for, so the busy flag it clears belongs to that page even
     * if the user has swiped away meanwhile.
     */
    @SuppressLint("StaticFieldLeak")
    inner class DownloadImagTask constructor(private var position: Int) : AsyncTask<String, Int, Void>() {

        private var saved = false

        override fun doInBackground(vararg params: String): Void? {
            val photoStr = params[0]
            try {
                // downloadOnly at SIZE_ORIGINAL yields the downloaded source file, and get()
                // blocks, which is acceptable on this background thread.
                val tmpFile = Glide.with(this@ImagePreviewActivity)
                        .load(photoStr)
                        .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .get()
                val tmpPath = tmpFile.absolutePath
                // The new name is the current time in milliseconds plus the extension taken from
                // the downloaded file's path.
                val newImgName = System.currentTimeMillis().toString() + FileUtils.getImageFileExt(tmpPath)
                val outFile = File(FileUtils.getDir(newImgName), newImgName)
                FileUtils.copy(tmpFile, outFile)
                // The media-scan broadcast for the copied file makes it visible to other apps'
                // image listings.
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(outFile.path))))
                saved = true
            } catch (e: Exception) {
                mDownloadingFlagMap[position] = false
                ToastUtils.showShort(R.string.save_photo_error)
            }
            return null
        }

        /**
         * Runs on the main thread after doInBackground, on success and failure alike, so the busy
         * flag is always cleared.
         */
        override fun onPostExecute(result: Void?) {
            mDownloadingFlagMap[position] = false
            // The failure case has already shown its own message
            if (saved) {
                ToastUtils.showShort(R.string.save_successfully)
            }
        }
    }

    private fun downloadImg() {
        requestRuntimePermission(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), object : PermissionListener {
            override fun onGranted() {
                val photoStr = scaleImageStr(mItems[mCurrentPosition].materialPic, ScreenUtils.getScreenWidth(this@ImagePreviewActivity))
                // A missing entry counts as not busy. A second tap on the same page while its save
                // is running does nothing.
                val isDownloading = mDownloadingFlagMap[mCurrentPosition] ?: false
                if (!isDownloading) {
                    mDownloadingFlagMap[mCurrentPosition] = true
                    DownloadImagTask(mCurrentPosition).execute(photoStr)
                }
            }

            override fun onDenied(deniedPermission: MutableList<String>?) {
                ToastUtils.showShort(R.string.write_storage_permission_deny)
            }

        })
    }

    private fun scaleImageStr(originPic: String, scaledWidth: Int): String {
        // Caps the requested width at 1080, so a 1440 px screen asks for w_1080 and a 720 px
        // screen for w_720. The width goes into a resize query string appended to the picture URL.
        val targetWidth = if (scaledWidth > 1080) 1080 else scaledWidth
        return "$originPic?x-oss-process=image/resize,m_lfit,w_$targetWidth"
    }

    /**
     * 申请运行时权限
     */
    private fun requestRuntimePermission(permissions: Array<String>, permissionListener: PermissionListener) {
        // Stored so that onRequestPermissionsResult can reach the listener; each new request
        // replaces the previous one.
        mPermissionListener = permissionListener

        val permissionList = arrayListOf<String>()

        permissions.forEach {
            if (ContextCompat.checkSelfPermission(this@ImagePreviewActivity, it) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(it)
            }
        }

        // Only permissions not yet granted are requested. If all are already granted, the listener
        // runs at once, on the calling thread.
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.toTypedArray(), 1)
        } else {
            permissionListener.onGranted()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Code 1 matches the one used in requestRuntimePermission. Any denied entry sends the
        // whole denied list to onDenied; otherwise onGranted runs.
        when (requestCode) {
            1 -> {
                val deniedPermissions = arrayListOf<String>()
                grantResults.forEachIndexed { i, it ->
                    if (it != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(permissions[i])
                    }
                }

                if (deniedPermissions.isEmpty()) {
                    mPermissionListener?.onGranted()
                } else {
                    mPermissionListener?.onDenied(deniedPermissions)
                }
            }

            else -> {
            }
        }
    }

    companion object {

        private const val BUNDLE = "BUNDLE"
        private const val IMG_URLS = "mImageUrls"
        private const val POSITION = "position"

        /**
         * Entry point for opening the gallery. The items travel as JSON inside a bundle stored
         * under BUNDLE, so Data must round-trip through Gson.
         */
        fun start(context: Context, items: List<ChannelInfoBean.Data>, position: Int) {
            val intent = Intent(context, ImagePreviewActivity::class.java)
            val bundle = Bundle().apply {
                putString(IMG_URLS, Gson().toJson(items))
                putInt(POSITION, position)
            }
            intent.putExtra(BUNDLE, bundle)
            context.startActivity(intent)
        }
    }
}
