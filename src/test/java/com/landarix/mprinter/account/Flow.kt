/*
 * Helpers that the account tests chain to drive the app screen by screen under Robolectric. start
 * launches the launcher and opens the screen it routes to; next and tap open whatever a screen
 * starts; result hands a finished screen's result back; enterPhone and enterCode fill the sign-in
 * form. All waiting goes through waitUntil, which alternates Host.idle with short real sleeps so
 * that both the app's looper and the server's threads get to run. started only peeks at the
 * recorded starts, leaving them for Host.next to take.
 */
package com.landarix.mprinter.account

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BannerActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.host.Host
import stub.server.StubServer
import java.io.File

/** The steps the account tests share: the app's start, waiting on its threads, the phone + code screen. */
object Flow {
    /**
     * Screenshots from Host.shot go under app/target/screens/account below Host.top.
     */
    val screens = File(Host.top, "app/target/screens/account")

    /** Lets the app's threads and the server work until [done] holds (or [ms] of real time pass). */
    fun waitUntil(ms: Long = 8000, done: () -> Boolean): Boolean {
        // The deadline is in real time, so the wait is bounded whatever the app's clock does.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Host.idle(100)
            if (done()) return true
            Thread.sleep(30)
        }
        // One last check after the deadline, so a condition that came true during the final sleep
        // still counts.
        return done()
    }

    /** The texts of the toasts shown so far (ToastUtils puts its own text view in the toast). */
    fun toasts(): List<String> = shadowOf(RuntimeEnvironment.getApplication()).shownToasts.map { t ->
        (t.view as? TextView ?: t.view?.findViewById(android.R.id.message))?.text?.toString() ?: ""
    }


    /** The screen [from] starts next (waiting for it), without taking it off the list; intents for other apps (permission requests, web pages) are passed over. */
    fun started(from: Activity, ms: Long = 8000): Intent? {
        val shadow = shadowOf(from)
        waitUntil(ms) {
            // Drains leading intents with no component, which are starts of other apps, so the
            // peek below sees the first start of an app screen. An intent with a component further
            // back is left where it is.
            while (shadow.peekNextStartedActivity()?.let { it.component == null } == true) shadow.nextStartedActivity
            shadow.peekNextStartedActivity() != null
        }
        // Peeked again after the wait, so the result is null if no app screen started in time. The
        // intent stays on the list for Host.next.
        return shadow.peekNextStartedActivity()
    }

    /** The launcher as a user starts it, up to the screen it opens next (sign-in or main). */
    fun start(): Activity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val banner = Robolectric.buildActivity(BannerActivity::class.java, intent).setup().get()
        // The return value is dropped: this call only waits for the launcher to route. Host.next
        // then opens that screen, and a launcher that started nothing fails on !!.
        started(banner)
        return Host.next(banner)!!
    }

    /** Opens the screen [from] started last; [requestCode] is its request code when started for a result. */
    class Opened(val activity: Activity, val requestCode: Int)

    fun next(from: Activity): Opened {
        started(from)
        /**
         * The code is -1 when the screen was not started for a result. Only peeked, so Host.next
         * still finds the same start.
         */
        val code = shadowOf(from).peekNextStartedActivityForResult()?.requestCode ?: -1
        return Opened(Host.next(from)!!, code)
    }

    /** Taps [id] in [a] and opens the screen it starts. */
    fun tap(a: Activity, id: Int): Opened {
        a.findViewById<View>(id).performClick()
        return next(a)
    }

    /** Hands [child]'s result back to [parent] once it finishes, as Android does. */
    fun result(parent: Activity, child: Opened) {
        // If the child never finishes, the wait ends after 8 s and whatever result code and intent
        // it holds are delivered anyway.
        waitUntil { child.activity.isFinishing }
        shadowOf(parent).callOnActivityResult(child.requestCode, shadowOf(child.activity).resultCode, shadowOf(child.activity).resultIntent)
    }

    /** PhoneAuthFragment: types [phone], taps next (verifiPhone, getSmsCode) and waits for the code screen. */
    fun enterPhone(auth: Activity, server: StubServer, phone: String): String {
        auth.findViewById<EditText>(R.id.phone_et).setText(phone)
        auth.findViewById<TextView>(R.id.next_btn).performClick()
        // Two things must hold: the server has a code for this phone, and the code input shows.
        // The code is then read from the server.
        waitUntil { server.lastSmsCode(phone) != null && auth.findViewById<View>(R.id.sms_code_input).visibility == View.VISIBLE }
        return server.lastSmsCode(phone)!!
    }

    /** Types [code] on the code screen and taps confirm (login). */
    fun enterCode(auth: Activity, code: String) {
        auth.findViewById<EditText>(R.id.code_et).setText(code)
        // This is the same next_btn that enterPhone taps. No wait follows, so callers wait on
        // whatever the login leads to.
        auth.findViewById<TextView>(R.id.next_btn).performClick()
    }
}
