/*
 * Resolves the app's display language from an index stored under "lang_index" in the default
 * shared preferences. Index 0 follows the system locale, 1 maps to Locale.CHINA, 2 to
 * Locale.TAIWAN and 3 to Locale.ENGLISH. changeLanguage stores a new index, clears currentLocale
 * and reapplies the language. Below Android N, setApplicationLanguage writes the locale into the
 * application resources' configuration. On N and above, only wrapContext applies it, by returning
 * a new configuration context.
 */
package com.landarix.mprinter.utils

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.preference.PreferenceManager

import com.landarix.mprinter.R
import com.landarix.mprinter.extensions.get
import com.landarix.mprinter.extensions.put

import java.util.Locale

object AppLanguageHelper {

    /**
     * When non-null, this takes precedence over the stored index in both setApplicationLanguage
     * and wrapContext.
     */
    var currentLocale: Locale? = null

    fun getSystemLocale(context: Context): Locale {
        val locale: Locale
        locale = Locale.getDefault()
        return locale
    }

    fun getSelectLanguage(context: Context): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val languageIndex = preferences.get("lang_index", Int::class.java, 0)
        val language: String
        // This returns the display label rather than a Locale, and indices above 3 show the
        // English label.
        language = when (languageIndex) {
            0 -> context.getString(R.string.language_auto)
            1 -> context.getString(R.string.language_cn)
            2 -> context.getString(R.string.language_traditional)
            3 -> context.getString(R.string.language_en)
            else -> context.getString(R.string.language_en)
        }
        return language
    }

    fun getSelectLanguageIndex(context: Context): Int {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.get("lang_index", Int::class.java, 0)!!
    }

    fun getSetLanguageLocale(context: Context): Locale {
        val locale: Locale
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // Index 0 returns early with the default locale, and any index outside 0–3 resolves to
        // Locale.CHINA.
        when (sp.get("lang_index", Int::class.java, 0)) {

            0 /* 系统 */ -> {
                return getSystemLocale(context)
            }

            1 /* 简体中文 */ -> {
                locale = Locale.CHINA
            }

            2 /* 繁體中文 */ -> {
                locale = Locale.TAIWAN
            }

            3 /* English */ -> {
                locale = Locale.ENGLISH
            }

            else -> {
                locale = Locale.CHINA
            }
        }
        return locale
    }

    //切换语言的时候调用
    fun changeLanguage(context: Context, select: Int) {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        sp.put("lang_index", select)
        // Clearing the cache forces the next resolution to read the index that was just stored.
        currentLocale = null
        setApplicationLanguage(context)
    }

    fun setApplicationLanguage(context: Context) {
        val baseContext = context.applicationContext
        val resources = baseContext.resources
        val dm = resources.displayMetrics
        // This branch mutates the shared application Resources in place; on N and above the method
        // has no effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val config = resources.configuration
            config.locale = if (currentLocale != null) currentLocale else getSetLanguageLocale(context)
            resources.updateConfiguration(config, dm)
        }
    }

    fun wrapContext(context: Context): Context {
        var cLocal = currentLocale
        // The locale is resolved on every call, but it is only used inside the N-and-above branch.
        if (cLocal == null) cLocal = getSetLanguageLocale(context)
        var context = context
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val configuration = context.resources.configuration
            // The configuration is copied so that the locale change stays in the returned context
            // and does not alter the original resources.
            val configurationNew = Configuration(configuration)
            configurationNew.setLocale(cLocal)
            context = context.createConfigurationContext(configurationNew)
        }
        return context
    }
}
