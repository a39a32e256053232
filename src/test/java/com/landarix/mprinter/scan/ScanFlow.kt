package com.landarix.mprinter.scan

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.Camera
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import com.landarix.fastcamera.CameraUtils
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.MainActivity
import com.landarix.qyapi.QYAPI
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import stub.host.Host
import stub.printer.StandInPrinter
import stub.server.StubServer
import java.io.File

/**
 * What the question jobs' tests share: a signed-in phone with a back camera, the permissions
 * granted and the first-run guides seen; the user's taps; a printed page fed to the camera.
 */
object ScanFlow {
    /**
     * Screenshots from these tests go here; `shotDialog` creates the directory when it writes.
     */
    val screens = File(Host.top, "app/target/screens/scan")

    fun phone(server: StubServer) {
        // Granting the permissions up front means no permission prompt blocks the camera or
        // storage screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        // A phone with OpenGL ES 2 (GPUImage checks it).
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
            // Runs for every activity created from now on, so each screen's `ActivityManager`
            // reports a GL ES version of 2.0.
            override fun onActivityCreated(a: Activity, b: android.os.Bundle?) =
                shadowOf(a.getSystemService(android.app.ActivityManager::class.java))
                    .setDeviceConfigurationInfo(android.content.pm.ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: android.os.Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        // Camera 0 is registered as facing back, so the camera screen finds a back camera.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // Signs in this phone number on the stub and keeps the token for the request below and for
        // the preferences.
        val token = server.signIn("13800000001")
        // The user chose a stage and subject in the question bank before (E1): primary school maths.
        (java.net.URL(server.baseUrl + "edu/v1/suei?sid=1&uid=102").openConnection() as java.net.HttpURLConnection)
            .apply { setRequestProperty("token", token) }.inputStream.use { it.readBytes() }
        // Marks the app as logged in with the stub's token, so screens start as a signed-in user.
        val e = App.instance.preferences.edit().putBoolean("app_is_logined", true).putString("user_token_string", token)
        // Every key is set to true so that no first-run guide overlays the screens under test.
        listOf("PRINTNEWFRAGMENT_SHOWED_GUIDE", "PRINTNEWFRAGMENT_SHOWED_GUIDE_1", "MAIN_RBMATERAL_SHOWED_GUIDE_3",
            "PHOTHSEARCH_SEARCH", "PHOTHSEARCH_ORIGINAL", "SUBJECTCHECKFRAGMENT_SHOWED_GUIDE",
            "IMAGEENHANCEFRAGMENT_SHOWED_GUIDE").forEach { e.putBoolean(it, true) }
        // `apply` writes the preferences asynchronously, but the in-memory values are visible to
        // later reads straight away.
        e.apply()
    }

    /** Bluetooth on, the stand-in printer installed and connected. */
    fun printer(name: String): StandInPrinter {
        // `setEnabled(true)` makes the shadow adapter report Bluetooth as on before the printer
        // connects.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The directory is deleted so that the job count starts from zero.
        val p = StandInPrinter(File(Host.top, "app/target/stand-in-printer/$name").apply { deleteRecursively() }).install()
        QYAPI.getInstance().connect(p.address)
        // `connect` returns before the device is connected, so this waits for `connectedDevice` to
        // be set.
        until { QYAPI.getInstance().connectedDevice != null }
        return p
    }

    /**
     * Builds the home screen through a full create/start/resume and then lets it settle.
     */
    fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Host.idle(1200) }

    /** Starts the activity [from] started last (skipping system requests such as permission prompts). */
    fun next(from: Activity): Activity {
        var found: Activity? = null
        // Each pass takes one intent off the started-activity queue. Intents without a component,
        // such as system requests, are dropped, and polling continues until one names a class.
        until {
            val i = shadowOf(from).nextStartedActivity
            if (i?.component != null) {
                @Suppress("UNCHECKED_CAST")
                found = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup().get()
            }
            found != null
        }
        Host.idle(300)
        return found!!
    }

    /**
     * Fails the test unless `Host.until` reports the condition met within the 15_000 bound it is
     * given.
     */
    fun until(condition: () -> Boolean) = assertTrue(Host.until(15_000, condition))

    /**
     * `performClick` returns false when the view has no click listener, so this also fails on an
     * inert view.
     */
    fun tap(a: Activity, id: Int) = assertTrue(a.findViewById<View>(id).performClick())

    /** Taps the button labelled [text] in the dialog shown last. */
    fun tapInDialog(text: String) {
        // Looks up the button by its visible text in the latest dialog's decor view. A missing
        // dialog, window or button throws.
        assertTrue(Host.viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, text)!!.performClick())
        Host.idle(200)
    }

    /** A screenshot of the dialog shown last. */
    fun shotDialog(name: String) {
        val v = ShadowDialog.getLatestDialog().window!!.decorView
        // `createBitmap` rejects a zero width or height, so a dialog that has not been laid out is
        // drawn into a 1×1 bitmap instead of failing.
        val b = Bitmap.createBitmap(maxOf(v.width, 1), maxOf(v.height, 1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        screens.mkdirs(); File(screens, "$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Throws `ClassCastException` if the activity is not a `FragmentActivity`, and
     * `NoSuchElementException` if no fragment of type `T` is attached. Tests use the call as an
     * assertion.
     */
    inline fun <reified T : Fragment> fragment(a: Activity): T =
        (a as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<T>().first()

    /** A printed page with a few lines of questions. */
    fun page(w: Int = 640, h: Int = 480): Bitmap {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(b); c.drawColor(Color.rgb(235, 232, 220))
        // The text size is h/16, so the default 480 px high page uses 30 px text.
        val p = Paint().apply { color = Color.rgb(40, 40, 60); textSize = h / 16f; isAntiAlias = true }
        // Eight lines, each baseline h/9 apart. For 640×480, x = 21.3 and the baselines run from
        // 53.3 to 426.7, all within the page.
        for (i in 0 until 8) c.drawText("${i + 1}. 3 x ${i + 4} = ?   Solve for x.", w / 30f, h / 9f + i * h / 9f, p)
        return b
    }

    /** The picture as one NV21 preview frame, the camera's preview format. */
    fun nv21(b: Bitmap): ByteArray {
        val w = b.width; val h = b.height; val px = IntArray(w * h); b.getPixels(px, 0, w, 0, 0, w, h)
        // NV21 stores a full-size luma plane of w×h bytes, followed by interleaved V and U at half
        // resolution: w×h/2 bytes, so 1.5 bytes per pixel.
        val out = ByteArray(w * h * 3 / 2)
        for (j in 0 until h) for (i in 0 until w) {
            val c = px[j * w + i]; val r = (c shr 16) and 255; val g = (c shr 8) and 255; val bl = c and 255
            // Integer BT.601 luma. For white (255, 255, 255): (220×255 + 128) >> 8 = 219, plus 16
            // gives 235.
            out[j * w + i] = (((66 * r + 129 * g + 25 * bl + 128) shr 8) + 16).toByte()
            // Chroma is taken once per 2×2 block, from its top-left pixel. With even w and h the
            // offsets stay inside the array.
            if (j % 2 == 0 && i % 2 == 0) {
                // Chroma row j/2 starts at w×h + (j/2)×w, and each row holds w/2 V,U pairs, so the
                // pixel at column i writes bytes i and i + 1.
                val o = w * h + (j / 2) * w + i
                // V comes first, as NV21 requires. A grey pixel gives 128, because the
                // coefficients sum to zero.
                out[o] = (((112 * r - 94 * g - 18 * bl + 128) shr 8) + 128).toByte()
                out[o + 1] = (((-38 * r - 74 * g + 112 * bl + 128) shr 8) + 128).toByte()
            }
        }
        return out
    }

    /** On the camera screen: tap the shutter and let the shadow camera deliver [picture] as the frame. */
    fun shoot(camera: Activity, picture: Bitmap = page()) {
        tap(camera, R.id.iv_camera_take)
        val cam = CameraUtils.getCamera()
        val size = cam.parameters.previewSize
        // The picture is scaled to the camera's preview size so that the frame's length matches
        // what a preview of that size would deliver.
        shadowOf(cam).invokePreviewCallback(nv21(Bitmap.createScaledBitmap(picture, size.width, size.height, true)))
    }

    /** Home → "Search questions" (confirming the English-build notice) → PrintTypeActivity. */
    fun openPrintType(main: MainActivity): Activity {
        tap(main, R.id.search_for_questions_btn)
        Host.idle(200)
        // The English build shows a notice before the print-type screen; this confirms it with its
        // `look_first` button.
        tapInDialog(main.getString(R.string.look_first))
        return next(main)
    }

    /** Camera screen → shot → crop screen → confirm; returns the screen the crop opened. */
    fun shootAndCrop(camera: Activity): Activity {
        shoot(camera)
        val crop = next(camera)
        // Confirm is tapped only after the crop fragment has its bitmap, so the crop works on the
        // delivered frame.
        until { fragment<com.landarix.mprinter.ui.print.scan.ImageCrop2Fragment>(crop).bitmap != null }
        Host.idle(300)
        tap(crop, R.id.iv_crop_confirm)
        // Depending on the server's answer, the next screen is either the subject check or the
        // enhance screen, so callers check which one they got.
        return next(crop)
    }
}
