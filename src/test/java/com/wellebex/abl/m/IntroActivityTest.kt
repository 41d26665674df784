/*
 * Starts the app from its manifest launcher entry under Robolectric and follows IntroActivity. It
 * stores the package name and device info and asks for the storage permissions when they are
 * missing. After 1500 ms on the main looper it opens CMWebViewActivity and finishes. A denial
 * shows a dialog whose negative button opens the app's details settings and goes no further. A
 * Remote Config fetch that fails still lets the start go on.
 */
package com.wellebex.abl.m

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.wellebex.fnlibrary.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

// The start and the permissions, with the Remote Config stand-in serving stubs/remote_config.properties ("6.0").
@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    // Starts the manifest's launcher activity as the launcher does.
    private fun launch(): Activity {
        // The launcher activity is looked up from the manifest rather than named, so the test also
        // checks which activity the launcher starts.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(launcher, launch).setup().get()
    }

    /**
     * Delayed posts on Robolectric's paused main looper run only when its clock is advanced here.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun startOpensTheWebScreenOnTheHomePageAfterTheDelay() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val intro = launch()
        assertTrue(intro is IntroActivity)
        assertEquals(app.packageName, App.prefs.packageName)
        assertNotEquals("", App.prefs.deviceInfo)

        idle(1499)
        assertNull(shadowOf(intro).nextStartedActivity)
        // 1499 ms starts nothing and one more ms starts the web screen, which pins the delay at
        // exactly 1500 ms.
        idle(1)
        val next = shadowOf(intro).nextStartedActivity
        assertEquals(CMWebViewActivity::class.java.name, next.component!!.className)
        assertTrue(intro.isFinishing)

        // Replays the started intent to check that a plain start loads the home page rather than
        // the login-check URL.
        val web = Robolectric.buildActivity(CMWebViewActivity::class.java, next).setup().get()
        assertEquals("http://m.site32.example/", shadowOf(web.findViewById<WebView>(R.id.webview_content)).lastLoadedUrl)
    }

    @Test
    fun aFailedRemoteConfigFetchStillGoesOn() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        // Pointing the config at a file that does not exist makes fetchAndActivate fail with an
        // IOException. The finally block clears it so later tests read the default file.
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, "stubs/missing.properties")
        try {
            val intro = launch()
            idle(1500)
            assertEquals(CMWebViewActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        } finally {
            System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY)
        }
    }

    @Test
    fun missingPermissionsAreRequestedAndAGrantGoesOn() {
        val intro = launch() as IntroActivity
        val request = shadowOf(intro).lastRequestedPermission
        assertEquals(intro.mPermissionRequestCode, request.requestCode)
        assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // Robolectric records the permission request as a started activity with this action, and
        // nextStartedActivity takes it off the queue.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(intro).nextStartedActivity.action)
        idle(2000)
        // While the request is unanswered nothing moves on, even past the 1500 ms delay.
        assertNull(shadowOf(intro).nextStartedActivity)

        val granted = PackageManager.PERMISSION_GRANTED
        // The result is fed by hand, since Robolectric does not answer the request itself.
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(granted, granted))
        idle(1500)
        assertEquals(CMWebViewActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
    }

    @Test
    fun aDenialShowsThePermissionDialogThatOpensTheAppSettings() {
        val intro = launch() as IntroActivity
        val request = shadowOf(intro).lastRequestedPermission
        // Popped so the check below sees only the settings intent.
        shadowOf(intro).nextStartedActivity // the system's permission request
        val denied = PackageManager.PERMISSION_DENIED
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(denied, denied))

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // idle(0) runs the click's posted work without advancing the clock.
        idle(0)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
        idle(2000)
        // After a denial the web screen never opens.
        assertNull(shadowOf(intro).nextStartedActivity)
    }
}
