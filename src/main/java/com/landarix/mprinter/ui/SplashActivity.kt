/*
 * Shows the splash image for 1.5 seconds, then opens the next screen and finishes itself. The
 * international build shows a different welcome image, stores the login flag as true and always
 * goes to MainActivity. Otherwise the stored "app_is_logined" flag, read with a default of false,
 * chooses between MainActivity and PlatformSelectorActivity.
 */
package com.landarix.mprinter.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.ImageView
import com.landarix.mprinter.App
import com.landarix.mprinter.Constant
import com.landarix.mprinter.R
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.login.PlatformSelectorActivity
import com.landarix.mprinter.utils.StatusBarUtils

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        StatusBarUtils.immersiveStatusBar(this, null, 0f)
        if (Constant.IS_INTERNATIONAL) {
            findViewById<ImageView>(R.id.imageview).setBackgroundResource(R.mipmap.welcome_international)
            App.instance.preferences.put("app_is_logined", true)
            // The 1500 ms delay is the splash duration; finish() means back from the next screen
            // does not return here.
            Handler().postDelayed({
                var isLogined = App.instance.preferences.getBoolean("app_is_logined", false)
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                finish()
            }, 1500)
        } else {
            // The flag is read when the delay ends, not when the activity is created.
            Handler().postDelayed({
                var isLogined = App.instance.preferences.getBoolean("app_is_logined", false)
                if (isLogined) {
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                } else {
                    startActivity(Intent(this@SplashActivity, PlatformSelectorActivity::class.java))
                }
                finish()
            }, 1500)

        }

    }
}
