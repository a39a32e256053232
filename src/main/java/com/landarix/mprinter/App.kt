/*
 * Subclasses MultiDexApplication to pick the app locale at start-up and to initialise crash
 * reporting, the QYAPI printer library, analytics and the Weibo SDK. The locale comes from the
 * bundled app_lan string and the stored selection index from AppLanguageHelper. It is re-applied
 * whenever the configuration changes. The WeChat, QQ and preferences objects are created lazily,
 * each on its first read, and are then shared for the life of the process. onCreate also writes
 * Constant.IS_INTERNATIONAL and Constant.LANGUAGE, and it publishes App.instance only after
 * InitializeService.start and crash reporting have run.
 */
package com.landarix.mprinter

import android.content.Context
import android.content.res.Configuration
import android.support.multidex.MultiDexApplication
import android.util.Log
import com.ironz.binaryprefs.BinaryPreferencesBuilder
import com.ironz.binaryprefs.Preferences
import com.landarix.mprinter.service.InitializeService
import com.landarix.mprinter.utils.AppLanguageHelper
import com.landarix.qyapi.DeviceState
import com.landarix.qyapi.QYAPI
import com.sina.weibo.sdk.WbSdk
import com.sina.weibo.sdk.auth.AuthInfo
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.Tencent
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import java.util.Locale

class App: MultiDexApplication() {
    /**
     * Defaults to false, and nothing in this class reads or changes it.
     */
    var SUBJECT_CHANGED = false
    var USER_TOKEN = ""

    /**
     * Created and registered with WEIXIN_APP_ID on first access; Kotlin's default lazy is
     * synchronized, so concurrent first reads still build one client.
     */
    val wxapi: IWXAPI by lazy {
        val api = WXAPIFactory.createWXAPI(this, Constant.WEIXIN_APP_ID, false)
        api.registerApp(Constant.WEIXIN_APP_ID)
        api
    }

    val qqapi: Tencent by lazy {
        Tencent.createInstance(Constant.QQ_APP_ID, this)
    }

    /**
     * Opens the named store on first read; any throwable passed to the handler is only logged.
     */
    val preferences: Preferences by lazy {
        BinaryPreferencesBuilder(this)
                .name("user_data_user_data")
                .exceptionHandler { throwable ->
                    Log.e("iUiListener", Log.getStackTraceString(throwable))
                }
                .build()
    }

    /**
     * Starts as PAPER_HAVE; this class never updates it.
     */
    var paperState = DeviceState.PAPER_HAVE

    companion object {
        /**
         * Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
         */
        lateinit var instance: App
    }

    override fun onCreate() {
        super.onCreate()

        //初始化多语言
        val language = resources.getString(R.string.app_lan)

        // Only the exact value "en" marks the build as international; "zh" or "tw" set it false.
        Constant.IS_INTERNATIONAL = language == "en"
        Constant.LANGUAGE = language

        // With index 0 the locale follows the resource, e.g. "tw" gives Locale.TAIWAN; a value
        // outside the three cases leaves currentLocale unchanged.
        if (AppLanguageHelper.getSelectLanguageIndex(this) == 0) {
            when (language) {
                "en" -> AppLanguageHelper.currentLocale = Locale.ENGLISH
                "zh" -> AppLanguageHelper.currentLocale = Locale.CHINA
                "tw" -> AppLanguageHelper.currentLocale = Locale.TAIWAN
            }
        } else {
            // For any other index, an "en" resource still forces English, and every other resource
            // clears currentLocale to null.
            if(language == "en") {
                AppLanguageHelper.currentLocale = Locale.ENGLISH
            } else {
                AppLanguageHelper.currentLocale = null
            }
        }

        // Must run after currentLocale is decided above, since it applies whatever value was just
        // set.
        AppLanguageHelper.setApplicationLanguage(this)

        Log.i("AppLanguageHelper", "${AppLanguageHelper.getSelectLanguageIndex(this)}, ${language}")

        //初始化一些服务
        InitializeService.start(this)

        CrashReport.initCrashReport(applicationContext, Constant.BUGLY_APP_ID, false)

        // Assigned only here, after the service start and crash reporting calls above.
        App.instance = this

        // These three properties point Apache POI's StAX factory lookups at the Aalto
        // implementations; they must be set before POI first parses XML.
        System.setProperty("org.apache.poi.javax.xml.stream.XMLInputFactory", "com.fasterxml.aalto.stax.InputFactoryImpl")
        System.setProperty("org.apache.poi.javax.xml.stream.XMLOutputFactory", "com.fasterxml.aalto.stax.OutputFactoryImpl")
        System.setProperty("org.apache.poi.javax.xml.stream.XMLEventFactory", "com.fasterxml.aalto.stax.EventFactoryImpl")

        QYAPI.getInstance().init(this)

        //初始化友盟统计
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY",  "android",
                UMConfigure.DEVICE_TYPE_PHONE, null)
        // Logging is on, and pages are counted only where code reports them manually.
        UMConfigure.setLogEnabled(true)
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)

        //初始化微博
        WbSdk.install(this, AuthInfo(this, Constant.WEIBO_APP_ID, Constant.WEIBO_REDIRECT_URL, Constant.WEIBO_SCOPE))
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Re-applies the stored language after every configuration change, using the application
        // context.
        AppLanguageHelper.setApplicationLanguage(applicationContext)
    }

}
