/*
 * Hosts a single fragment in a full-screen activity with an immersive status bar, where the
 * fragment's class is chosen at runtime. newIntent stores that class, an optional arguments bundle
 * and a transparency flag. onCreate applies the background and the window flags. It then either
 * reattaches the fragment the FragmentManager restored under the fixed tag or builds a new one
 * from the intent. A weak reference to the hosted fragment lets a BaseFragment handle back presses
 * first.
 */
package com.landarix.mprinter.ui

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.FrameLayout
import com.blankj.utilcode.util.Utils
import com.landarix.mprinter.R
import com.landarix.mprinter.utils.StatusBarUtils
import java.lang.ref.WeakReference

open class LandscapeBackAbleActivity : BaseActivity() {

    private val TAG = "FLAG_TAG"
    /**
     * Weak, so the activity does not keep the fragment alive on its own; it stays null when the
     * intent names no page class.
     */
    protected var mFragment: WeakReference<Fragment>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landscape_back_able)
        val intent = intent
        if (intent != null) {
            val isBgTransparent = intent.getBooleanExtra(BUNDLE_ARGS_IS_BG_IS_TRANSPARENT, false)
            if (isBgTransparent) {
                findViewById<FrameLayout>(R.id.container).setBackgroundResource(R.color.transparent)
            }
            // Sits inside the null check, so fullscreen is set only when the activity has an
            // intent.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        init(savedInstanceState)

        StatusBarUtils.immersiveStatusBar(this, null, 0f)
    }

    private fun init(savedInstanceState: Bundle?) {
        val intent = intent
        // After recreation the FragmentManager has already restored the fragment under TAG, and
        // reusing it avoids adding a second copy; with nothing restored, a new fragment is built
        // from the intent.
        if (savedInstanceState != null) {
            val restored = supportFragmentManager.findFragmentByTag(TAG)
            if (restored != null) {
                mFragment = WeakReference(restored)
                return
            }
        }
        replaceFragment(intent)
    }

    override fun onBackPressed() {
        val fragment: Fragment? = mFragment?.get()
        // A BaseFragment that returns true from onBackPressed consumes the press; false, any other
        // fragment type, or a cleared reference falls back to the default handling.
        if (fragment is BaseFragment) {
            if (!fragment.onBackPressed()) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The fragment's back handling runs for an unknown key code, but its result is ignored and
        // the event still goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            val fragment: Fragment? = mFragment!!.get()
            if (fragment is BaseFragment) {
                val baseFragment = fragment
                baseFragment.onBackPressed()
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Builds the page through its no-argument constructor; if the intent names no page class,
     * nothing is added and the container stays empty.
     */
    fun replaceFragment(i: Intent) {
        val className = i.getSerializableExtra( BUNDLE_KEY_PAGE)
        if (className != null) {
            val page = className as Class<*>
            // A failure to instantiate the class or to cast it to Fragment is printed and rethrown
            // as IllegalArgumentException.
            try {
                val frag: Fragment = page.newInstance() as Fragment
                val bundle = i.getBundleExtra( BUNDLE_KEY_ARGS)
                if (bundle != null) {
                    frag.arguments = bundle
                }
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.container, frag, TAG)
                // Allowing state loss lets the replacement go through even after the activity's
                // state has been saved.
                transaction.commitAllowingStateLoss()
                mFragment = WeakReference(frag)
            } catch (e: Exception) {
                e.printStackTrace()
                throw IllegalArgumentException("generate fragment error.")
            }
        }
    }

    companion object {
        val BUNDLE_KEY_PAGE = "BUNDLE_KEY_PAGE"
        val BUNDLE_KEY_ARGS = "BUNDLE_KEY_ARGS"
        val BUNDLE_ARGS_IS_BG_IS_TRANSPARENT = "BUNDLE_ARGS_IS_BG_IS_TRANSPARENT"
        val BUNDLE_ARGS_IS_LANDSCAPE = "BUNDLE_ARGS_IS_LANDSCAPE"

        /**
         * Uses the application context from Utils.getApp(), so an intent can be built without an
         * activity; the landscape flag is always written as false.
         */
        fun newIntent(page: Class<*>, bundle: Bundle? = null, isTransparent: Boolean = false): Intent {
            val intent = Intent(Utils.getApp(), LandscapeBackAbleActivity::class.java)
            intent.putExtra(BUNDLE_KEY_PAGE, page)
            intent.putExtra(BUNDLE_KEY_ARGS, bundle)
            intent.putExtra(BUNDLE_ARGS_IS_BG_IS_TRANSPARENT, isTransparent)
            intent.putExtra(BUNDLE_ARGS_IS_LANDSCAPE, false)
            return intent
        }
    }
}
