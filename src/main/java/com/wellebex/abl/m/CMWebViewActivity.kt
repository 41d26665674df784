/*
 * Hosts the app's main WebView screen and picks its first page from how it was launched. onCreate
 * wires the back, home and forward buttons to the WebView and passes it to the base-class setup.
 * It then inspects the launch intent: a VIEW intent, or any other intent with data, takes
 * A2W_linkInfo from the URI. The "push" action, sent by the notification from
 * FNFirebaseMessagingService, instead uses the linkInfo that service already stored in App.prefs.
 * In every branch the link is appended with the device info to Constants.PUSH, loaded, then
 * cleared, and the lifecycle overrides forward pause, resume and state saving to the WebView.
 */
package com.wellebex.abl.m

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.RelativeLayout

import com.wellebex.fnlibrary.App
import com.wellebex.fnlibrary.Constants
import com.wellebex.fnlibrary.FNWebViewActivity
import com.wellebex.fnlibrary.Util

@SuppressLint("Registered")
class CMWebViewActivity : FNWebViewActivity() {
    val context = this

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // App.getURL is called and App.Web.URL logged before super.onCreate runs; onResume repeats
        // the same call each time the screen returns.
        App.getURL("fnabl")
        Log.e("url", App.Web.URL)
        Util.saveDeviceInfo(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.web_activity)

        findViewById<ImageButton>(R.id.left_button).setOnClickListener {
            findViewById<WebView>(R.id.webview_content).goBack()
        }

        findViewById<ImageButton>(R.id.home_button).setOnClickListener {
            findViewById<WebView>(R.id.webview_content).loadUrl(Constants.HOME)
        }

        findViewById<ImageButton>(R.id.right_button).setOnClickListener {
            findViewById<WebView>(R.id.webview_content).goForward()
        }

        val mainBrowserLayout: RelativeLayout = findViewById(R.id.mainBrowserLayout)
        val relativeLayoutInflatedAdChild: RelativeLayout = findViewById(R.id.mainAdChildLayout)

        val webView = findViewById<WebView>(R.id.webview_content)

        setWebview(webView)
        googleSetting(webView, relativeLayoutInflatedAdChild, mainBrowserLayout)

        val action = intent.action
        if (Intent.ACTION_VIEW == action) {
            val data = intent.data
            if (data != null) {
                // The string template turns a missing parameter into the text "null", so this
                // branch always stores a non-null string, unlike the raw parameter stored in the
                // last branch.
                val A2W_linkInfo = "${data.getQueryParameter("A2W_linkInfo")}"
                Log.d("Push", "A2W_linkInfo : $A2W_linkInfo")

                App.prefs.linkInfo = A2W_linkInfo
                val param =
                    "A2W_isWebview=Y&A2W_deviceInfo=${App.prefs.deviceInfo}&A2W_linkInfo=${App.prefs.linkInfo}"
                val url = Constants.PUSH + param

                findViewById<WebView>(R.id.webview_content).loadUrl(url)

                // Cleared only after the URL string is built, so the value reaches this load but
                // is not reused by a later launch that reads App.prefs.linkInfo.
                App.prefs.linkInfo = ""
            }
        } else if ("push" == action) {
            Log.e("Push", "Background Push")

            val param =
                "A2W_isWebview=Y&A2W_deviceInfo=${App.prefs.deviceInfo}&A2W_linkInfo=${App.prefs.linkInfo}"
            val url = Constants.PUSH + param
            Log.e("push", url)

            findViewById<WebView>(R.id.webview_content).loadUrl(url)
            App.prefs.linkInfo = ""

        }
        else if (intent.data != null) {
            Log.e("Push", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")
            Log.e("Push", "Background Push & Did not run app")

            val uri = intent.data

            val queryParameter = uri!!.getQueryParameter("A2W_linkInfo")
            App.prefs.linkInfo = queryParameter

            val param =
                "A2W_isWebview=Y&A2W_deviceInfo=${App.prefs.deviceInfo}&A2W_linkInfo=${App.prefs.linkInfo}"
            val url = Constants.PUSH + param
            Log.e("push", url)

            findViewById<WebView>(R.id.webview_content).loadUrl(url)
            App.prefs.linkInfo = ""
        }
    }

    override fun onResume() {
        super.onResume()

        App.getURL("fnabl")
        findViewById<WebView>(R.id.webview_content).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<WebView>(R.id.webview_content).onPause()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        supportActionBar?.hide()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Writes the WebView's history into the same bundle that holds the activity state.
        findViewById<WebView>(R.id.webview_content).saveState(outState)
    }
}
