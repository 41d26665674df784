/*
 * Runs CMWebViewActivity under Robolectric and checks it through the shadow of its WebView
 * (R.id.webview_content). It covers the first page loaded, the settings and client, the home, back
 * and forward buttons, pausing and state saving, and the popup hosted in mainAdChildLayout. It
 * also checks the login-check URL loaded when a deep link or a push action opens the activity.
 * App.prefs is shared by the activity and the test, so values such as deviceInfo are compared as
 * stored rather than as literals.
 */
package com.wellebex.abl.m

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import com.wellebex.fnlibrary.App
import com.wellebex.fnlibrary.FNWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The web screen, its popups, and the deep link and notification open.
@RunWith(RobolectricTestRunner::class)
class CMWebViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() drives create, start and resume, so the WebView has already loaded its first URL
     * when the activity is returned.
     */
    private fun start(intent: Intent = Intent(app, CMWebViewActivity::class.java)) =
        Robolectric.buildActivity(CMWebViewActivity::class.java, intent).setup()

    private val CMWebViewActivity.webView: WebView get() = findViewById(R.id.webview_content)

    @Test
    fun webScreenLoadsTheHomePageAndItsButtonsDriveTheWebView() {
        val controller = start()
        val activity = controller.get()
        val web = shadowOf(activity.webView)
        assertEquals("http://m.site32.example/", web.lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(web.webViewClient is FNWebViewClient)

        activity.webView.loadUrl("http://m.site32.example/other.asp")
        activity.findViewById<View>(R.id.home_button).performClick()
        assertEquals("http://m.site32.example/", web.lastLoadedUrl)
        // Two history entries give the back button a page to return to and, after it, the forward
        // button one to go to.
        web.pushEntryToHistory("http://m.site32.example/")
        web.pushEntryToHistory("http://m.site32.example/other.asp")
        activity.findViewById<View>(R.id.left_button).performClick()
        assertEquals(1, web.goBackInvocations)
        activity.findViewById<View>(R.id.right_button).performClick()
        assertEquals(1, web.goForwardInvocations)

        controller.pause()
        assertTrue(web.wasOnPauseCalled())
        val state = Bundle()
        controller.saveInstanceState(state)
        // A non-empty bundle shows that the activity writes state on saveInstanceState.
        assertFalse(state.isEmpty)
    }

    @Test
    fun popupOpensInTheChildLayoutOverTheBrowserAndCloses() {
        val activity = start().get()
        val childLayout = activity.findViewById<RelativeLayout>(R.id.mainAdChildLayout)
        assertEquals(View.GONE, childLayout.visibility)

        val chrome = shadowOf(activity.webView).webChromeClient
        val transport = activity.webView.WebViewTransport()
        // WebView passes onCreateWindow a WebViewTransport inside a Message. The handler on the
        // main looper lets the client's sendToTarget go through without a real window.
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val popup = transport.webView
        // The WebView placed in the transport must be the same one added as childLayout's first
        // child.
        assertSame(popup, childLayout.getChildAt(0))
        assertEquals(View.VISIBLE, childLayout.visibility)
        assertTrue(shadowOf(popup).webViewClient is FNWebViewClient)

        chrome.onCloseWindow(popup)
        assertEquals(0, childLayout.childCount)
        assertEquals(View.GONE, childLayout.visibility)
    }

    @Test
    fun linkAndPushOpenLoadTheLoginCheckUrlAndClearTheLinkInfo() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://m.site32.example/app?A2W_linkInfo=L7"))
        // The manifest must route this VIEW link to CMWebViewActivity, or the deep link would open
        // another activity.
        assertEquals(CMWebViewActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val linked = start(link).get()
        // Built from App.prefs.deviceInfo as stored. Util.saveDeviceInfo already URL-encodes it,
        // so it goes into the query unchanged.
        val loginCheck = "http://m.site32.example/members/login_check.asp?A2W_isWebview=Y&A2W_deviceInfo=${App.prefs.deviceInfo}"
        assertEquals("$loginCheck&A2W_linkInfo=L7", shadowOf(linked.webView).lastLoadedUrl)
        // Opening consumes linkInfo: it is appended to the URL once and the stored value is
        // cleared.
        assertEquals("", App.prefs.linkInfo)

        App.prefs.linkInfo = "P3"
        // The push intent carries no extras, so the P3 in the loaded URL can only come from
        // App.prefs, which is set just before.
        val pushed = start(Intent(app, CMWebViewActivity::class.java).setAction("push")).get()
        assertEquals("$loginCheck&A2W_linkInfo=P3", shadowOf(pushed.webView).lastLoadedUrl)
        assertEquals("", App.prefs.linkInfo)
    }
}
