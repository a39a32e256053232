/*
 * Hosts one fragment whose class and arguments come from the starting intent, which newIntent
 * builds along with a transparent-background flag. onCreate applies that flag, then init either
 * reuses the fragment the fragment manager restored under TAG or creates a new one through
 * replaceFragment. A weak reference to the hosted fragment lets back presses reach
 * BaseFragment.onBackPressed before the default handling. Permission results for one request code
 * are turned into a WordListPermissionEvent posted on RxBus.
 */
package com.landarix.mprinter.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent
import android.widget.FrameLayout
import com.blankj.utilcode.util.Utils
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.print.word.model.WordListPermissionEvent
import com.landarix.mprinter.utils.RxBus
import com.landarix.mprinter.utils.StatusBarUtils
import java.lang.ref.WeakReference

class BackAbleActivity : BaseActivity() {

    companion object {
        val BUNDLE_KEY_PAGE = "BUNDLE_KEY_PAGE"
        val BUNDLE_KEY_ARGS = "BUNDLE_KEY_ARGS"

        /**
         * true 背景透明
         */
        val BUNDLE_ARGS_IS_BG_IS_TRANSPARENT = "BUNDLE_ARGS_IS_BG_IS_TRANSPARENT"

        /**
         * Uses the application context from Utils, so callers need no activity. The page must be a
         * Fragment subclass with a no-arg constructor, because replaceFragment creates it
         * reflectively. By default no arguments are passed and the background stays opaque.
         */
        fun newIntent(page: Class<*>, bundle: Bundle? = null, isTransparent: Boolean = false): Intent {
            return Intent(Utils.getApp(), BackAbleActivity::class.java).apply {
                putExtra(BUNDLE_KEY_PAGE, page)
                putExtra(BUNDLE_KEY_ARGS, bundle)
                putExtra(BUNDLE_ARGS_IS_BG_IS_TRANSPARENT, isTransparent)
            }
        }
    }

    /**
     * Tag the hosted fragment is added under, so init can find it again after the activity is
     * recreated.
     */
    private val TAG = "FLAG_TAG"

    /**
     * Null until init runs. Being weak, it keeps no strong reference beyond what the fragment
     * manager already holds.
     */
    protected var mFragment: WeakReference<Fragment>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_back_able)
        val intent = intent
        // The background becomes transparent only when the caller passed true.
        if (intent != null && intent.getBooleanExtra(BUNDLE_ARGS_IS_BG_IS_TRANSPARENT, false)) {
            findViewById<FrameLayout>(R.id.container).setBackgroundResource(R.color.transparent)
        }
        init(savedInstanceState)

        StatusBarUtils.immersiveStatusBar(this, null, 0f)
    }

    private fun init(savedInstanceState: Bundle?) {
        val i = intent
        // After recreation the fragment manager has already restored the fragment, and adding
        // another would stack a duplicate. A new one is created only when nothing under TAG is
        // found.
        if (savedInstanceState != null) {
            val restored = supportFragmentManager.findFragmentByTag(TAG)
            if (restored != null) {
                mFragment = WeakReference(restored)
                return
            }
        }
        replaceFragment(i)
    }

    /**
     * If the hosted fragment is a BaseFragment that returns true, the press is consumed. Otherwise
     * the default handling runs.
     */
    override fun onBackPressed() {
        val f = mFragment?.get()
        if (f is BaseFragment) {
            if (!f.onBackPressed()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // For key code 0 the fragment's back handler runs, but its result is ignored and the event
        // still goes to the superclass.
        if (keyCode == 0) {
            val f = mFragment!!.get()
            if (f is BaseFragment) {
                f.onBackPressed()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun replaceFragment(i: Intent) {
        val targetClass = i.getSerializableExtra(BUNDLE_KEY_PAGE)
        // A missing page extra returns without adding anything, which leaves the container empty.
        targetClass ?: return
        val clazz = targetClass as Class<*>
        try {
            val fragment = clazz.newInstance() as Fragment
            val args = i.getBundleExtra(BUNDLE_KEY_ARGS)
            if (args != null) {
                fragment.arguments = args
            }
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()
            ft.replace(com.telmevik.filesearcher.R.id.container, fragment, TAG)
            // Allowing state loss lets this commit run even after state has been saved, at the
            // risk of the transaction not surviving a restore.
            ft.commitAllowingStateLoss()
            mFragment = WeakReference(fragment)
        } catch (e: Exception) {
            e.printStackTrace()
            throw IllegalArgumentException("generate fragment error.")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // For request code 837 every non-granted entry is collected, pairing permissions and
        // grantResults by index. The event then carries an empty list and true when all were
        // granted, or the denied names and false otherwise.
        when (requestCode) {
            837 -> {
                val deniedPermissions = ArrayList<String>()

                grantResults.forEachIndexed { index, grantRes ->
                    val perm = permissions[index]
                    if (grantRes != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(perm)
                    }
                }

                if (deniedPermissions.isEmpty()) {
                    RxBus.getInstance().post(WordListPermissionEvent(ArrayList(), true))
                } else {
                    RxBus.getInstance().post(WordListPermissionEvent(deniedPermissions, false))
                }

            }
        }
    }
}
