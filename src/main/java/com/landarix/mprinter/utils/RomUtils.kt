package com.landarix.mprinter.utils

import android.os.Build
import android.text.TextUtils

/**
 * Tells which vendor ROM the phone runs, from the system properties each vendor sets.
 */
object RomUtils {

    class RomInfo(val romName: String, val romVersion: String)

    /** Vendor name to the property that holds its ROM version. */
    private val ROM_VERSION_PROPERTIES = linkedMapOf(
            "MIUI" to "ro.miui.ui.version.name",
            "EMUI" to "ro.build.version.emui",
            "ColorOS" to "ro.build.version.opporom",
            "Funtouch" to "ro.vivo.os.version",
            "Flyme" to "ro.build.display.id",
            "SmartisanOS" to "ro.smartisan.version",
            "OneUI" to "ro.build.version.oneui")

    private var rom: RomInfo? = null

    @JvmStatic
    fun getRom(): RomInfo {
        rom?.let { return it }
        var info: RomInfo? = null
        for ((name, key) in ROM_VERSION_PROPERTIES) {
            val value = getSystemProperty(key)
            if (TextUtils.isEmpty(value)) continue
            // Flyme's display id is set on every ROM; it names Flyme only on Meizu phones.
            if (name == "Flyme" && !value.contains("flyme", true)) continue
            info = RomInfo(name, value)
            break
        }
        val result = info ?: RomInfo(Build.MANUFACTURER ?: "Android", Build.VERSION.RELEASE ?: "")
        rom = result
        return result
    }

    private fun getSystemProperty(key: String): String {
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            val get = clazz.getMethod("get", String::class.java, String::class.java)
            (get.invoke(null, key, "") as? String) ?: ""
        } catch (e: Throwable) {
            ""
        }
    }
}
