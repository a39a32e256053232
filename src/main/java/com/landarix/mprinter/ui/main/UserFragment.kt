/*
 * Drives the user settings page. It binds a saved mileage preference to a label through LiveData,
 * shows the cache size, and handles taps on six rows by opening screens or a web page, copying
 * text to the clipboard, or clearing the cache. The cache size is read in onResume and again after
 * clearCache finishes. clearCache does its work on a worker thread and posts the result back to
 * the main looper.
 */
package com.landarix.mprinter.ui.main

import android.arch.lifecycle.Observer
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.allen.library.SuperTextView
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.USER_MILEAGE
import com.landarix.mprinter.extensions.asLiveData
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.utils.FileCacheUtils
import com.landarix.mprinter.utils.ProgressUtils

open class UserFragment : BaseFragment(), View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is tied to this fragment's lifecycle, so the label follows USER_MILEAGE
        // changes while the fragment is active; a missing value reads as 0f.
        PreferenceManager.getDefaultSharedPreferences(context!!)
            .asLiveData(USER_MILEAGE, Float::class.java, 0f)
            .observe(this, Observer {
                this@UserFragment.view!!.findViewById<SuperTextView>(R.id.user_mileage)
                    .setRightString(String.format("%.2f", it) + "m")
            })
        this.view!!.findViewById<TextView>(R.id.tv_title)
            .setText(R.string.app_user)
        this.view!!.findViewById<ImageView>(R.id.iv_back).visibility = View.GONE
        this.view!!.findViewById<SuperTextView>(R.id.cache_stv).setOnClickListener(this)
        this.view!!.findViewById<SuperTextView>(R.id.wechat_stv).setOnClickListener(this)
        this.view!!.findViewById<SuperTextView>(R.id.qq_stv).setOnClickListener(this)
        this.view!!.findViewById<SuperTextView>(R.id.more_lang_stv).setOnClickListener(this)
        this.view!!.findViewById<SuperTextView>(R.id.feedback_stv).setOnClickListener(this)
        this.view!!.findViewById<SuperTextView>(R.id.about_stv).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here keeps the size current when returning from other screens; any failure is
        // swallowed and leaves the previous text.
        try {
            val mCacheTxt = view!!.findViewById<SuperTextView>(R.id.cache_stv)
            mCacheTxt.setRightString(FileCacheUtils.getTotalCacheSize(context!!))
        } catch (e: Exception) {
        }
    }

    override fun onClick(v: View?) {
        // The non-null assertion relies on this listener being registered only on the rows in
        // onViewCreated.
        when (v!!.id) {
            R.id.about_stv -> startActivity(BackAbleActivity.newIntent(AboutFragment::class.java))
            R.id.cache_stv -> clearCache()
            R.id.feedback_stv -> {
                val uri = Uri.parse("https://h5.youzan.com/v2/showcase/mpnews?alias=EXAMPLE_ALIAS");
                // Hands the page URI to whichever app handles ACTION_VIEW.
                startActivity(Intent("android.intent.action.VIEW", uri));
            }
            R.id.more_lang_stv -> startActivity(BackAbleActivity.newIntent(MoreLanguageFragment::class.java))
            R.id.qq_stv -> copyText(getString(R.string.my_qq))
            R.id.wechat_stv -> copyText(getString(R.string.app_name))
        }
    }

    /**
     * Replaces the primary clip with str as plain text labelled "Label", then confirms with a long
     * toast.
     */
    internal fun copyText(str: String) {
        //获取剪贴板管理器
        val cm = context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // 创建普通字符型ClipData
        val mClipData = ClipData.newPlainText("Label", str)
        // 将ClipData内容放到系统剪贴板里。
        cm.setPrimaryClip(mClipData)
        ToastUtils.showLong(getResources().getString(R.string.user_copysuccess))
    }

    internal fun clearCache() {
        // Work starts only when ProgressUtils.show returns true; the dialog is dismissed later
        // from the posted runnable.
        if (ProgressUtils.show(context!!)) {
            // The application context and resources are captured up front, so the worker never
            // reads the fragment's context, which becomes null after detach.
            val appContext = context!!.applicationContext
            val res = resources
            val thread =  Thread(Runnable {
                try {
                    // The 1.5 s pause comes before clearing, so the progress dialog stays up at
                    // least that long.
                    Thread.sleep(1500)
                    FileCacheUtils.clearAllCache(appContext)
                    // The toast and label update must run on the main thread, so they are posted
                    // to the main looper.
                    Handler(Looper.getMainLooper()).post(Runnable {
                        ToastUtils.showLong(res.getString(R.string.user_clearsuccess))
                        try {
                            // If the view is gone by now, the catch skips the label update, but
                            // dismiss still runs.
                            val mCacheTxt = view!!.findViewById<SuperTextView>(R.id.cache_stv)
                            mCacheTxt.setRightString(FileCacheUtils.getTotalCacheSize(appContext))
                        } catch (e: Exception) {
                        }
                        ProgressUtils.dismiss()
                    })
                } catch (e: InterruptedException) {
                    // An interrupt skips clearing and the posted runnable, including its dismiss
                    // call.
                    e.printStackTrace()
                }
            })
            thread.start()
        }
    }

}
