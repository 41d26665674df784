/*
 * Calls the FNWebViewClient that CMWebViewActivity installs and checks where each URL goes.
 * Home-site pages reload in the WebView with A2W headers, while other schemes, intent: URLs and
 * .apk links start another app and image links go to DownloadManager. A2W_userKey is kept only
 * from the home site, an A2WINFO page gets a script call, and an SSL error ends in cancel. Each
 * test builds a fresh WebView, so lastLoadedUrl stays at the home page when a link is handed
 * elsewhere.
 */
package com.wellebex.abl.m

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.wellebex.fnlibrary.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// The link rules of the web screen's FNWebViewClient.
@RunWith(RobolectricTestRunner::class)
class FNWebViewClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val webView: WebView =
        Robolectric.buildActivity(CMWebViewActivity::class.java).setup().get().findViewById(R.id.webview_content)
    private val client = shadowOf(webView).webViewClient

    /**
     * Builds a minimal main-frame GET with a gesture. A true result means the client handled the
     * URL itself instead of letting the WebView load it.
     */
    private fun open(url: String) = client.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun homeSitePagesLoadWithTheA2wHeadersAndOtherSitesWithout() {
        App.prefs.userKey = "U1"
        App.prefs.linkInfo = "K1"
        assertTrue(open("http://m.site32.example/list.asp"))
        assertEquals("http://m.site32.example/list.asp", shadowOf(webView).lastLoadedUrl)
        // The headers carry the stored values as they are, with deviceInfo already URL-encoded.
        val headers = mapOf("A2W_isWebview" to "Y", "A2W_deviceInfo" to App.prefs.deviceInfo, "A2W_userKey" to "U1", "A2W_linkInfo" to "K1")
        assertEquals(headers, shadowOf(webView).lastAdditionalHttpHeaders)

        assertTrue(open("https://other.example/"))
        // Other sites get an empty header map, so userKey and linkInfo are sent only to the home
        // site.
        assertEquals(emptyMap<String, String>(), shadowOf(webView).lastAdditionalHttpHeaders)
    }

    @Test
    fun otherSchemesAndAppLinksGoToAnotherApp() {
        assertTrue(open("tel:0212345678"))
        val tel = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tel.action)
        assertEquals("tel:0212345678", tel.dataString)

        assertTrue(open("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("com.example.scanner", intent.`package`)
        assertEquals("zxing://scan/", intent.dataString)

        assertTrue(open("http://m.site32.example/files/update.apk"))
        assertEquals("http://m.site32.example/files/update.apk", shadowOf(app).nextStartedActivity.dataString)
        // The .apk is handed to another app, so the WebView stays on the home page.
        assertEquals("http://m.site32.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun imageLinksAreDownloaded() {
        assertTrue(open("http://m.site32.example/img/card.png"))
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Exactly one download is queued, and nothing new loads in the WebView.
        assertEquals(1, downloads.requestCount)
        assertEquals("http://m.site32.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun userKeyIsStoredFromTheHomeSiteOnly() {
        open("https://other.example/login.asp?A2W_userKey=X9")
        assertEquals("", App.prefs.userKey)
        // K%2042 decodes to "K 42", so the decoded value is what gets stored.
        open("http://m.site32.example/login_ok.asp?A2W_userKey=K%2042")
        assertEquals("K 42", App.prefs.userKey)
    }

    @Test
    fun anA2wInfoPageGetsTheInfoScript() {
        App.prefs.userKey = "U'1"
        client.onPageFinished(webView, "http://m.site32.example/A2WINFO.asp")
        // The quote in U'1 comes out as \' inside the script, so the key cannot end the JavaScript
        // string early.
        val expected = "javascript:A2W_info_set('Y', 'U\\'1', '${App.prefs.deviceInfo}', '');"
        assertEquals(expected, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun sslErrorCancelsTheLoadEvenOnTheOkButton() {
        val calls = mutableListOf<String>()
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun proceed() {
                calls += "proceed"
            }

            override fun cancel() {
                calls += "cancel"
            }
        }, null)
        // The OK click's work runs on the main looper. Even OK ends in cancel, and proceed is
        // never recorded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("cancel"), calls)
    }
}
