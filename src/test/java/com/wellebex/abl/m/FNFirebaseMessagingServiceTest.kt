/*
 * Drives FNFirebaseMessagingService directly. onNewToken must store a non-empty token, fold it
 * into deviceInfo and POST a registration to the push server. onMessageReceived must save
 * A2W_linkInfo and post a notification only when a title is present, either in the data or in the
 * notification block. The posted notification's tap intent is then replayed into CMWebViewActivity
 * to check the login-check URL it loads.
 */
package com.wellebex.abl.m

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import com.wellebex.fnlibrary.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pushserver.PushServer
import java.net.URLDecoder

// The push token and push messages.
@RunWith(RobolectricTestRunner::class)
class FNFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test, so each test gets a freshly created service.
     */
    private val service = Robolectric.buildService(FNFirebaseMessagingService::class.java).create().get()

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })

    @Test
    fun newTokenIsStoredAndRegisteredWithThePushServer() {
        assertEquals(app.getString(R.string.push_url), App.Web.PUSH_URL)
        // Port 0 lets the system pick a free port, which is read back through server.port.
        val server = PushServer(0)
        try {
            // Pointing PUSH_URL at the local server makes the registration POST land where the
            // test can read it.
            App.Web.PUSH_URL = "http://localhost:${server.port}/register"
            service.onNewToken("token-1")
            assertEquals("token-1", App.prefs.fcmToken)
            // deviceInfo is stored URL-encoded, so it is decoded before checking that the token is
            // its last "|"-separated field.
            assertTrue(URLDecoder.decode(App.prefs.deviceInfo, "UTF-8").endsWith("|token-1"))

            // Registration runs on a background thread, so the test polls for up to about 5 s (100
            // × 50 ms) before asserting.
            repeat(100) { if (server.registrations["token-1"] == null) Thread.sleep(50) }
            val registration = mapOf("code" to "8096", "token" to "token-1", "deviceInfo" to App.prefs.deviceInfo)
            assertEquals(registration, server.registrations["token-1"])
        } finally {
            server.stop()
        }
    }

    @Test
    fun emptyTokenIsIgnored() {
        service.onNewToken("")
        assertEquals("", App.prefs.fcmToken)
        // An empty token stores nothing and does not rebuild deviceInfo.
        assertEquals("", App.prefs.deviceInfo)
    }

    @Test
    fun titledDataAndNotificationBlocksPostNotificationsThatOpenTheWebScreenOnThePushUrl() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Data with no title posts nothing but still stores its link info.
        service.onMessageReceived(message("A2W_linkInfo" to "L1"))
        assertEquals(0, notifications.allNotifications.size)
        assertEquals("L1", App.prefs.linkInfo)

        service.onMessageReceived(message("title" to "T", "body" to "B", "A2W_linkInfo" to "L2"))
        val posted = notifications.allNotifications.single()
        assertEquals("T", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("B", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.default_notification_channel_id), posted.channelId)

        Thread.sleep(7) // the notification id steps with the clock every 7 ms
        // The gcm.n.* keys carry the message's notification block, so its title and body post a
        // notification too.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "NT", "gcm.n.body" to "NB"))
        assertEquals(2, notifications.allNotifications.size)

        // savedIntent is the intent inside the notification's PendingIntent, replayed below as a
        // tap would.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals("push", tap.action)
        val web = Robolectric.buildActivity(CMWebViewActivity::class.java, tap).setup().get()
        val pushUrl = "http://m.site32.example/members/login_check.asp?A2W_isWebview=Y&A2W_deviceInfo=${App.prefs.deviceInfo}&A2W_linkInfo=L2"
        assertEquals(pushUrl, shadowOf(web.findViewById<WebView>(R.id.webview_content)).lastLoadedUrl)
    }
}
