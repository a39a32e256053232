/*
 * Builds the one Retrofit client that every call made through apiService goes through: a lazily
 * created ApiService backed by an OkHttp client with 20-second connect, read and write timeouts
 * and a single interceptor. The interceptor adds device and session headers to each outgoing
 * request. It then reads the whole response body to look for the session-expired status, and when
 * it finds it, shows a toast and logs the user out. Finally it returns a rebuilt response carrying
 * the same body text.
 */
package com.landarix.mprinter.api

import android.text.TextUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.utils.SessionUtils
import com.zhy.http.okhttp.intercepter.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.internal.http.HttpHeaders
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Paths in ApiService that start with "/" resolve against the host root and the others against
     * this URL. Both give the same result only while this URL has no path segment. The system
     * property "mprinter.api.url" points it at another server (the stand-in on this machine).
     */
    val baseUrl: String = System.getProperty("mprinter.api.url", "https://api.printer.example/")

    private const val READ_TIMEOUT = 20
    private const val WRITE_TIMEOUT = 20
    private const val CONNECT_TIMEOUT = 20

    // 访问api时，拉出此service
    val apiService: ApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { buildApiService()}

    /**
     * The Gson converter turns JSON replies into the Result and bean types, and the coroutine
     * adapter lets ApiService methods return Deferred. This runs once, from the lazy apiService.
     */
    private fun buildApiService(): ApiService {
        return Retrofit.Builder().baseUrl(baseUrl).addCallAdapterFactory(CoroutineCallAdapterFactory())
                .client(provideOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create())).build()
                .create(ApiService::class.java)
    }

    private fun provideOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(CONNECT_TIMEOUT.toLong(), TimeUnit.SECONDS)
        builder.readTimeout(READ_TIMEOUT.toLong(), TimeUnit.SECONDS)
        builder.writeTimeout(WRITE_TIMEOUT.toLong(), TimeUnit.SECONDS)
        // 添加header
        builder.addInterceptor(provideHeaderInterceptor())
        return builder.build()
    }

    private fun provideLoggingInterceptor(): HttpLoggingInterceptor {
        // 拦截日志类
        val interceptor = HttpLoggingInterceptor("mprinter")// 拦截器
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY)// 设置拦截等级
        return interceptor
    }


    /**
     * 添加自定义header
     * 如果返回结果是token失效，则提示并退出登录
     */
    private fun provideHeaderInterceptor(): Interceptor {
        // Runs once per call. Headers are set with header(), which replaces any header of the same
        // name, so a non-empty App token overrides a token passed through @Header in ApiService.
        return Interceptor { chain ->
            val original = chain.request()

            val requestBuilder = original.newBuilder()
            val token = App.instance.USER_TOKEN
            if (!TextUtils.isEmpty(token)) {
                requestBuilder.header("token", token)
            }
            requestBuilder
                    .header("device", "android")
                    .header("ua", DeviceUtils.getAndroidID())
                    .header("versionCode", AppUtils.getAppVersionName())
                    .header("versionName", "Mr. In")
                    .method(original.method(), original.body())

            val request = requestBuilder.build()
            val proceed = chain.proceed(request)

            // 对响应做处理，判断status为token失效，则退出登录
            var response = proceed.newBuilder().build()
            if (HttpHeaders.hasBody(response)) {
                val body = response.body()
                if (body != null) {
                    try {
                        // string() reads the whole body into memory and consumes it, which is why
                        // the response is rebuilt below with a fresh body holding the same text.
                        val resultStr = body.string()
                        // This is a plain, case-insensitive text search for the status key
                        // followed by the token-error code and a comma. A body containing
                        // "status":<that code>, matches, while the same field placed last before
                        // the closing brace does not.
                        if (resultStr.contains("status\":${Result.TOKEN_ERROR},", true)) {
                            ToastUtils.showLong(R.string.the_session_has_expired_please_log_in_again)
                            SessionUtils.logout()
                        }
                        val newBody = ResponseBody.create(body.contentType(), resultStr)
                        response = proceed.newBuilder().body(newBody).build()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        response = proceed
                    }

                }
            }

            response
        }
    }
}
