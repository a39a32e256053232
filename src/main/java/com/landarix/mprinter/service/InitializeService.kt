/*
 * Restores the saved login token and installs the bundled fonts. start sends an intent carrying
 * the private init action, and onHandleIntent runs performInit only for that action, ignoring null
 * or other intents.
 */
package com.landarix.mprinter.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.landarix.mprinter.App
import com.landarix.mprinter.Constant
import com.landarix.mprinter.utils.PathUtil
import java.io.File
import java.io.IOException

/**
 * Start-up work moved off App.onCreate: runs once per process on the service's worker thread.
 */
class InitializeService : IntentService("InitializeService") {

    companion object {
        private const val ACTION_INIT_WHEN_APP_CREATE = "com.landarix.mprinter.service.action.INIT"

        fun start(context: Context) {
            val intent = Intent(context, InitializeService::class.java)
            intent.action = ACTION_INIT_WHEN_APP_CREATE
            context.startService(intent)
        }
    }

    public override fun onHandleIntent(intent: Intent?) {
        if (intent != null && ACTION_INIT_WHEN_APP_CREATE == intent.action) {
            performInit()
        }
    }

    /**
     * The token saved at login goes back into App.USER_TOKEN, which ApiClient sends as a header.
     * The bundled fonts (assets/font) are copied into PathUtil.fonts(), the folder that the font
     * lists load them from and that font downloads are saved in.
     */
    private fun performInit() {
        val app = application as App
        // A missing preference, or a null from getString, becomes an empty token.
        app.USER_TOKEN = app.preferences.getString(Constant.PREF_FIELD_USER_TOKEN, "") ?: ""
        val fonts = File(PathUtil.fonts())
        // Creates the font folder and any missing parent folders before files are written into it.
        fonts.mkdirs()
        try {
            for (name in assets.list("font")!!) {
                val file = File(fonts, name)
                // Only fonts missing from the folder are copied, so a file already there, from an
                // earlier start or from a download with the same name, is never overwritten.
                if (!file.exists()) assets.open("font/" + name).use { input -> file.outputStream().use { input.copyTo(it) } }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
