/*
 * Configures WebViews for an activity that extends BaseActivity. setUp turns on JavaScript and DOM
 * storage and installs FNWebViewClient, and setWebview applies it and loads Constants.HOME.
 * googleSetting replaces the WebView's chrome client with one that hosts popups in childLayout, so
 * a caller wanting popups calls both methods on the same WebView.
 */
package com.wellebex.fnlibrary

import android.annotation.SuppressLint
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.RelativeLayout

open class FNWebViewActivity : BaseActivity() {

    // WebView 설정 후 홈 페이지를 엶
    fun setWebview(webView: WebView) {
        setUp(webView)
        webView.loadUrl(Constants.HOME)
    }

    /**
     * Lets pages open windows: window.open shows a new WebView in childLayout over mainLayout, and
     * window.close removes it and hides childLayout again.
     */
    fun googleSetting(webView: WebView, childLayout: RelativeLayout, mainLayout: RelativeLayout) {
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.setSupportMultipleWindows(true)
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                val child = WebView(view.context)
                setUp(child)
                child.settings.javaScriptCanOpenWindowsAutomatically = true
                // Sharing this client lets a popup open further popups into the same childLayout
                // and routes its window.close to onCloseWindow below.
                child.webChromeClient = this
                childLayout.addView(child, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                childLayout.visibility = View.VISIBLE
                mainLayout.bringChildToFront(childLayout)

                (resultMsg.obj as WebView.WebViewTransport).webView = child
                resultMsg.sendToTarget()
                return true
            }

            override fun onCloseWindow(window: WebView) {
                childLayout.removeView(window)
                childLayout.visibility = View.GONE
                window.destroy()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUp(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = FNWebViewClient()
    }
}
