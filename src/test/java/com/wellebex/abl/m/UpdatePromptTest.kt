/*
 * Starts IntroActivity with a Remote Config file written per test that holds a server version and
 * a download URL. It checks the update dialog shown for that version. With 7.0, the major_update
 * message appears with no negative button, and the positive button opens the download URL. With
 * 6.0.1, minor_update appears with both buttons, and the negative button lets the start go on
 * after 1500 ms.
 */
package com.wellebex.abl.m

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

// The update prompt: the Remote Config stand-in serves a newer version from a file of the test's own.
@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun startWithServerVersion(version: String): IntroActivity {
        // A temp file per test, deleted when the JVM exits, keeps each test's server version
        // apart.
        val file = File.createTempFile("remote_config", ".properties").apply { deleteOnExit() }
        file.writeText("lastest_android_version=$version\nandroid_download_url=https://download.site32.example/new.apk\n")
        // Each fetch reads this property, so it must be set before the activity is built.
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.path)
        // Granting the permissions first keeps the permission request from holding up the update
        // check.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(IntroActivity::class.java).setup().get()
    }

    /**
     * Clears the property after each test so later tests read the default file again.
     */
    @After
    fun serveTheDefaultFile() {
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY)
    }

    @Test
    fun majorUpdateOffersOnlyUpdateWhichOpensTheDownloadPage() {
        val intro = startWithServerVersion("7.0")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.major_update), shadowOf(dialog).message)
        // With the negative button hidden, updating is the only way past a major update.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The click's work is posted to the main looper, so it is run before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val download = shadowOf(intro).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        // The page opened is android_download_url from the test's file.
        assertEquals("https://download.site32.example/new.apk", download.dataString)
    }

    @Test
    fun minorUpdateOffersLaterWhichGoesOnAfterTheDelay() {
        val intro = startWithServerVersion("6.0.1")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.minor_update), shadowOf(dialog).message)
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility)

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(CMWebViewActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
    }
}
