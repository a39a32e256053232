/*
 * Drives the profile screen opened from the Me tab's personal row, and the screens behind it.
 * These are the nickname, gender and signature editors, the birthday dialog, the camera and
 * gallery avatar paths, and the region picker. Every change is checked twice: in the profile row's
 * text and in a request to the update endpoint, whose fields and file parts the StubServer
 * records. openProfile clears the shared request log and points external storage at the host's
 * Pictures parent before signing in. Request counts therefore start at zero, and the gallery
 * picker sees the photos written there.
 */
package com.landarix.mprinter.me

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.allen.library.SuperTextView
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.UserInfo
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import stub.host.Host
import stub.server.StubServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** A4: the profile (PersonalFragment), from the Me tab's "Profile" row, and the screens behind it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
class ProfileTest {
    companion object {
        lateinit var server: StubServer
        @BeforeClass @JvmStatic fun up() { server = StubServer().apply { start() }; System.setProperty("mprinter.api.url", server.baseUrl) }
        @AfterClass @JvmStatic fun down() = server.stop()
        /**
         * Every profile change is sent to this path; tests find their requests by it.
         */
        const val UPDATE = "/user/v1/MrIn/updateUserInfo"
    }

    private val screens = File(Host.top, "app/target/screens/me")
    /**
     * The profile activity opened before each test; row and editRow read from it.
     */
    private lateinit var profile: Activity

    @Before
    fun openProfile() {
        server.requests.clear() // each test counts its own uploads
        // The host's shared Pictures folder is put under its external storage, as on a phone.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile!!.toPath())
        MeSteps.signIn(server)
        val main = MeSteps.startMain()
        main.findViewById<TextView>(R.id.rb_user).performClick()
        profile = MeSteps.open(main, main.findViewById(R.id.personal_stv))
    }

    private fun row(id: Int) = profile.findViewById<SuperTextView>(id)

    /**
     * Opens the row's screen, lets [edit] change it, taps save and waits for the profile row to
     * show [shown] and the server to be sent the field [sent].
     */
    private fun editRow(id: Int, shown: String, sent: Pair<String, String>, edit: (Activity) -> Unit) {
        val screen = MeSteps.open(profile, row(id))
        edit(screen)
        screen.findViewById<TextView>(R.id.save_btn).performClick()
        // Save finishes the editor, and its result can only be handed back once it is finishing.
        MeSteps.until { screen.isFinishing }
        // Android hands the screen's result back to the profile
        Host.returnResult(profile, screen)
        // Both conditions are needed: the row text shows the result was applied on screen, and the
        // last update request's field shows it was sent.
        MeSteps.until { row(id).rightString == shown && server.requestsTo(UPDATE).lastOrNull()?.fields?.get(sent.first) == sent.second }
    }

    @Test
    fun nicknameGenderAndSignatureAreStored() {
        editRow(R.id.nickname_stv, "Lina", "userName" to "Lina") { it.findViewById<EditText>(R.id.nickname_et).setText("Lina") }
        // Female is sent as sex 0.
        editRow(R.id.gender_stv, profile.getString(R.string.female), "sex" to "0") { it.findViewById<SuperTextView>(R.id.female_stv).performClick() }
        // The row shortens long text: "Printing is fun", 15 characters, shows as its first 10 plus
        // "...", while the full text is sent and stored.
        editRow(R.id.signature_stv, "Printing i...", "userDesc" to "Printing is fun") { it.findViewById<EditText>(R.id.signature_et).setText("Printing is fun") }
        Host.shot(profile, screens, "a4-profile")
        val stored = UserInfo.userInfoFromSp
        assertEquals("Lina", stored.userName)
        assertEquals(0, stored.sex)
        assertEquals("Printing is fun", stored.userDesc)
    }

    @Test
    fun birthdayAndCameraAvatarReachTheServer() {
        row(R.id.birthday_stv).performClick()
        Host.idle(300)
        // The date dialog opens on today, so confirming with the platform OK text picks today's
        // date.
        Host.viewWithText(MeSteps.dialogView(), profile.getString(android.R.string.ok))!!.performClick()
        val today = SimpleDateFormat("yyyy.MM.dd").format(Date())
        // The birthday uses the yyyy.MM.dd form both in the row and in the birthday field of the
        // first update request.
        MeSteps.until { server.requestsTo(UPDATE).size == 1 && row(R.id.birthday_stv).rightString == today }
        assertEquals(today, server.requestsTo(UPDATE)[0].fields["birthday"])

        // Avatar → "take a photo": the camera app writes the photo where the intent says.
        row(R.id.user_personal_stv).performClick()
        Host.idle(300)
        MeSteps.dialogView().findViewById<SuperTextView>(R.id.shot_stv).performClick()
        val camera = shadowOf(profile).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // Acts as the camera: a 64×64 JPEG is written to the Uri the app passed as EXTRA_OUTPUT,
        // and RESULT_OK comes back with no data because the photo already sits at that Uri.
        profile.contentResolver.openOutputStream(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null)
        // The avatar is the second update request and carries one file part named file, and the
        // birthday stored by the first step survives it.
        MeSteps.until { server.requestsTo(UPDATE).size == 2 && UserInfo.userInfoFromSp.userImg.isNotEmpty() }
        assertEquals(listOf("file"), server.requestsTo(UPDATE)[1].files)
        assertEquals(today, UserInfo.userInfoFromSp.birthday)
    }

    @Test
    fun galleryAvatarReachesTheServer() {
        // A red photo in the phone's Pictures folder, where the picker lists it.
        val photo = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }, "avatar.jpg")
        // A 200×200 solid red JPEG, so the uploaded copy can be recognised by its colour later.
        photo.outputStream().use { Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { Canvas(this).drawColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        row(R.id.user_personal_stv).performClick()
        Host.idle(300)
        val picker = MeSteps.open(profile, MeSteps.dialogView().findViewById(R.id.select_photo_stv))
        // Depth-first search for the first RecyclerView under a view; the picker's grid sits
        // somewhere inside container.
        fun grid(v: android.view.View): RecyclerView? = v as? RecyclerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).mapNotNull { grid(g.getChildAt(it)) }.firstOrNull() }
        val grid = grid(picker.findViewById(R.id.container))!!
        // More than one item means the grid holds the camera tile and at least one photo.
        MeSteps.until { grid.adapter!!.itemCount > 1 }
        Host.idle(300)
        grid.getChildAt(1).performClick() // the camera tile comes first, then the newest photo
        picker.findViewById<TextView>(R.id.tv_confirm).performClick()
        val result = shadowOf(picker).resultIntent
        // The picker returns the chosen paths under SELECTED_PHOTOS, and the list must be exactly
        // the red photo.
        assertEquals(listOf(photo.path), result.getStringArrayListExtra("SELECTED_PHOTOS"))
        // The picker's result code and intent are delivered to the profile against the request it
        // started.
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivityForResult.intent, shadowOf(picker).resultCode, result)
        MeSteps.until { server.requestsTo(UPDATE).size == 1 && UserInfo.userInfoFromSp.userImg.isNotEmpty() }
        assertEquals(listOf("file"), server.requestsTo(UPDATE)[0].files)
        // The server keeps uploads under uploads in its state folder, named by the last path
        // segment of the stored userImg.
        val stored = BitmapFactory.decodeFile(File(server.stateDir, "uploads/" + UserInfo.userInfoFromSp.userImg.substringAfterLast('/')).path)
        // A centre pixel with red above 200 shows that the red photo itself was uploaded, not a
        // blank image.
        assertTrue(Color.red(stored.getPixel(stored.width / 2, stored.height / 2)) > 200)
    }

    @Test
    fun regionPickerShowsTheChosenPlace() {
        row(R.id.region_stv).performClick()
        val window = profile.window.decorView
        // The region picker has shown once its title text appears in the window.
        MeSteps.until { Host.viewWithText(window, "城市选择") != null }
        Host.shot(profile, screens, "a4-region")
        // Confirms the picker's default choice.
        Host.viewWithText(window, profile.getString(android.R.string.ok))!!.performClick()
        Host.idle(200)
        // The picker's choice is only shown (the code stores no region: PersonalFragment.showPickerView).
        assertTrue(Host.lastToast()!!.startsWith("北京"))
    }
}
