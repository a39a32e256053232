/*
 * Opens a crop screen for one image path, optionally tagged with a print type, by hosting
 * ImageCrop2Fragment. Both gotoActivity overloads put the values into intent extras. onCreate
 * reads them back and passes them to ImageCrop2Fragment.newBundle.
 */
package com.landarix.mprinter.ui.print.scan

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.blankj.utilcode.util.FragmentUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BaseActivity

class ImageCrop2Activity : BaseActivity() {

    companion object {
        private const val ARGS_IMAGE_PATH = "ARGS_IMAGE_PATH"
        fun gotoActivity(activity: Activity, imagePath: String) {
            val intent = Intent(activity, ImageCrop2Activity::class.java)
            intent.putExtra(ARGS_IMAGE_PATH, imagePath)
            activity.startActivity(intent)
        }
        fun gotoActivity(activity: Activity, imagePath: String, printType: String?) {
            val intent = Intent(activity, ImageCrop2Activity::class.java)
            intent.putExtra(ARGS_IMAGE_PATH, imagePath)
            intent.putExtra("PRINT_TYPE", printType)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_crop2)
        val intent = intent
        if (intent != null) {
            // Clearing every fragment before adding means a recreated activity, which restores its
            // old fragments, still ends up with exactly one crop fragment.
            FragmentUtils.removeAll(supportFragmentManager)
            val imageCropFragment = ImageCrop2Fragment()
            val imagePath = intent.getStringExtra(ARGS_IMAGE_PATH)
            // A missing path becomes an empty string. The first gotoActivity overload never sets
            // PRINT_TYPE, so the fragment receives null.
            imageCropFragment.arguments = ImageCrop2Fragment.newBundle(imagePath ?: "", this@ImageCrop2Activity.intent.getStringExtra("PRINT_TYPE"))
            // commitAllowingStateLoss lets the add go ahead even after state is saved, but then
            // the transaction may not survive a restore.
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, imageCropFragment, "ImageCrop2Fragment").commitAllowingStateLoss()
        }

    }


}
