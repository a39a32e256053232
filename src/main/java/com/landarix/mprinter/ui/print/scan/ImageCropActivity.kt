/*
 * Shows ImageCropFragment for one image path. It builds a fresh fragment on every resume and
 * removes it on every pause, so the crop fragment exists only while the activity is in the
 * foreground. The path is read once in onCreate. setupFragment has to run before
 * removeFragmentFromScreen, because the lateinit fragment field is only assigned there.
 */
package com.landarix.mprinter.ui.print.scan

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BaseActivity

class ImageCropActivity : BaseActivity() {
    
    companion object {
        private const val ARGS_IMAGE_PATH = "ARGS_IMAGE_PATH"

        fun gotoActivity(activity: Activity, imagePath: String) {
            val intent = Intent(activity, ImageCropActivity::class.java)
            intent.putExtra(ARGS_IMAGE_PATH, imagePath)
            activity.startActivity(intent)
        }
    }


    private lateinit var fragment: ImageCropFragment
    private lateinit var imagePath: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_crop)
        // The path becomes an empty string when there is no intent or no extra.
        imagePath = intent?.getStringExtra(ARGS_IMAGE_PATH) ?: ""
    }

    override fun onResume() {
        super.onResume()
        setupFragment()
    }

    override fun onPause() {
        super.onPause()
        removeFragmentFromScreen()
    }
// Remove the ImageCropFragment from the screen.
    fun removeFragmentFromScreen() {
        // Removes the instance saved by the latest setupFragment, and throws
        // UninitializedPropertyAccessException if no setup has run yet.
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction
                .remove(fragment)
                .commit()
    }

    /**
     * Create the ImageCropFragment and add it to the activity programmatically.
     */
    fun setupFragment() {
        // A new instance on each resume means crop state inside the fragment does not carry over a
        // pause.
        fragment = ImageCropFragment()
        fragment.arguments = ImageCropFragment.newBundle(imagePath)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction
                .add(R.id.fragment_container, fragment, "ImageCropFragment").commitAllowingStateLoss()
    }


}
