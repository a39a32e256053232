/*
 * Holds the steps the question-bank tests share. login signs a user in on StubServer and commits
 * the token and guide flag before main builds MainActivity. settle alternates main-looper idling
 * with real sleeps, so answers coming from other threads can arrive and be handled. The view
 * helpers search laid-out views by exact text. post sends form requests straight to the server,
 * outside the app, to create the records a test starts from.
 */
package com.landarix.mprinter.qbank

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.landarix.mprinter.App
import com.landarix.mprinter.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stub.host.Host
import stub.server.StubServer
import java.io.File

/** Shared steps of the question-bank tests: a logged-in start, waiting, finding views. */
object Bank {
    val screens = File(Host.top, "app/target/screens/qbank")

    /** Lets the app's requests to the stand-in server come back and the main looper run them. */
    fun settle(steps: Int = 20) = repeat(steps) { Host.idle(50); Thread.sleep(30) }

    /** A user who logged in before (token from the server) and has seen the home guide. */
    fun login(server: StubServer, phone: String = "13800000009"): String {
        val token = server.signIn(phone)
        // commit writes at once, and USER_TOKEN is set on App.instance as well, so the login is in
        // place before main is called.
        App.instance.preferences.edit().putBoolean("app_is_logined", true).putString("user_token_string", token)
            .putString("user_info_string", "{\"token\":\"$token\"}").putBoolean("PRINTNEWFRAGMENT_SHOWED_GUIDE", true).commit()
        App.instance.USER_TOKEN = token
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        return token
    }

    fun main(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

    /**
     * Depth-first over the view tree in child order; returns the first TextView whose text equals
     * text exactly, or null.
     */
    fun findText(v: View, text: String): View? {
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findText(v.getChildAt(i), text)?.let { return it }
        return null
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Throws if the latest dialog's window has no view with that text.
     */
    fun clickInDialog(text: String) = findText(dialog().window!!.decorView, text)!!.performClick()

    /**
     * The row must already be bound to a view holder, or the !! throws; five settle steps follow
     * the click.
     */
    fun RecyclerView.clickRow(position: Int) { findViewHolderForAdapterPosition(position)!!.itemView.performClick(); settle(5) }

    /** The adapter position of the row showing [text]. */
    fun RecyclerView.rowWith(text: String): Int = (0 until adapter!!.itemCount).first { i ->
        if (findViewHolderForAdapterPosition(i) == null) { scrollToPosition(i); Host.idle(20) }
        findViewHolderForAdapterPosition(i)?.itemView?.let { findText(it, text) } != null
    }

    /** A form POST to the stand-in server as the app would send it (for records made elsewhere). */
    fun post(server: StubServer, path: String, token: String, vararg fields: Pair<String, String>): String {
        // Fields are form-encoded and sent with the token header; the call runs synchronously and
        // returns the response body as text.
        val body = okhttp3.FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        val request = okhttp3.Request.Builder().url(server.baseUrl + path).header("token", token).post(body).build()
        return okhttp3.OkHttpClient().newCall(request).execute().body()!!.string()
    }
}
