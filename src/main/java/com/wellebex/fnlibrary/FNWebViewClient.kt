/*
 * Routes WebView navigations. Non-http(s) schemes and a few listed store or package links go to
 * Util.url_scheme_intent. Image URLs become DownloadManager downloads. Other http(s) URLs are
 * reloaded in the same view, with A2W_ headers added when they start with Constants.HOME. A user
 * key found in a home-origin URL is saved to App.prefs before routing, so the headers for that
 * same load already carry it. After a page whose URL contains "A2WINFO" finishes, stored values
 * are passed into the page through a javascript: call, and any SSL error is met with a dialog that
 * cancels the load.
 */
package com.wellebex.fnlibrary

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import android.net.http.SslError
import android.os.Environment
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import java.net.URISyntaxException

open class FNWebViewClient : WebViewClient() {

    /**
     * A null request turns into the text "null", which is not http(s) and so reaches
     * url_scheme_intent.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url.toString()

        // Saving happens first so that getHeaders, called further down for this same URL, already
        // sees the new key.
        if (url.contains("A2W_userKey") && isHomeUrl(url)) {
            val query = Util.getQueryString(url)
            App.prefs.userKey = query?.get("A2W_userKey")
        }

        // Returning false lets the WebView load the blank page itself.
        if (url == "about:blank") {
            return false
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.startsWith("mailto:")) {
                return Util.url_scheme_intent(view!!, url)
            } else if (url.startsWith("tel:")) {
                return Util.url_scheme_intent(view!!, url)
            } else {
                return Util.url_scheme_intent(view!!, url)
            }
        } else if (url.contains("http://market.android.com") || url.contains("http://m.ahnlab.com/kr/site/download") ||
                url.endsWith(".apk") || url.contains("newWindowInWebview")) {
            return Util.url_scheme_intent(view!!, url)
        } else {
            // True means this client took over, by starting a download or by reissuing the load
            // with headers. After a caught exception, false hands the URL back to the WebView.
            try {
                // Plain substring checks, so an extension anywhere in the URL, including its
                // query, triggers a download.
                if (url.contains(".jpg") || url.contains(".jpeg") || url.contains(".png") || url.contains(".gif")) {
                    startDownload(url, view!!.context)
                } else {
                    view?.loadUrl(url, getHeaders(url))
                }
                return true
            } catch (e: URISyntaxException) {
                Log.e("", e.localizedMessage)
            } catch (e: ActivityNotFoundException) {
                Log.e("", e.localizedMessage)
            }
            return false
        }
    }

    /**
     * String-based overload with the same routing, except that only ".jpg" triggers a download and
     * caught exceptions return false without logging.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        if (url.contains("A2W_userKey") && isHomeUrl(url)) {
            val query = Util.getQueryString(url)
            App.prefs.userKey = query?.get("A2W_userKey")
        }

        if (url == "about:blank") {
            return false
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.startsWith("mailto:")) {
                return Util.url_scheme_intent(view!!, url)
            } else if (url.startsWith("tel:")) {
                return Util.url_scheme_intent(view!!, url)
            } else {
                return Util.url_scheme_intent(view!!, url)
            }
        } else if (url.contains("http://market.android.com") || url.contains("http://m.ahnlab.com/kr/site/download") ||
                url.endsWith(".apk") || url.contains("newWindowInWebview")) {
            return Util.url_scheme_intent(view!!, url)
        } else {
            try {
                if (url.contains(".jpg")) {
                    startDownload(url, view!!.context)
                } else {
                    view?.loadUrl(url, getHeaders(url))
                }
                return true
            } catch (e: URISyntaxException) {
                return false
            } catch (e: ActivityNotFoundException) {
                return false
            }
        }
    }

    /**
     * The path is ignored. Uri.getPort gives -1 when no port is written, so a HOME without a port
     * does not match a target that spells out :443.
     */
    private fun isHomeUrl(url: String): Boolean {
        val home = Uri.parse(Constants.HOME)
        val target = Uri.parse(url)
        return home.host != null &&
                home.scheme.equals(target.scheme, ignoreCase = true) &&
                home.host.equals(target.host, ignoreCase = true) &&
                home.port == target.port
    }

    private fun getHeaders(url: String): HashMap<String, String> {
        val headers = HashMap<String, String>()

        // A plain text prefix test, stricter than the origin match in isHomeUrl. Empty userKey or
        // linkInfo values are left out, while isWebview and deviceInfo are always sent.
        if (url.startsWith(Constants.HOME)) {
            headers["A2W_isWebview"] = Util.getIsWebview()
            headers["A2W_deviceInfo"] = App.prefs.deviceInfo!!
            val userKey = App.prefs.userKey!!
            if (userKey != "") {
                headers["A2W_userKey"] = userKey
            }
            val linkInfo = App.prefs.linkInfo!!
            if (linkInfo != "") {
                headers["A2W_linkInfo"] = linkInfo
            }
        }
        return headers
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // The values are escaped so that quotes or backslashes in them cannot close the
        // single-quoted literals. The fourth argument is always empty.
        if (url!!.contains("A2WINFO")) {
            val regId = App.prefs.fcmToken
            print(regId)
            val isWebview = Util.getIsWebview()
            val userKey = App.prefs.userKey!!
            val deviceInfo = App.prefs.deviceInfo!!
            view?.loadUrl("javascript:A2W_info_set('${jsEscape(isWebview)}', '${jsEscape(userKey)}', '${jsEscape(deviceInfo)}', '');")
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private fun jsEscape(value: String): String {
        // Backslashes are doubled first; if quotes were escaped first, their new backslashes would
        // be doubled too. Example: a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'")
    }

    fun startDownload(url: String?, context: Context) {
        Toast.makeText(context, "다운로드가 시작되었습니다.", Toast.LENGTH_LONG).show()
        // Everything after the last '/' is used, query string included; a URL ending in '/' gives
        // an empty name.
        val fileName = url!!.substring(url.lastIndexOf('/') + 1, url.length)
        val request = DownloadManager.Request(Uri.parse(url))
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // Saved to the public Downloads directory, with a notification that stays after
        // completion.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        val mgr = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
        mgr!!.enqueue(request)
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        // Delegates unchanged to the base WebViewClient.
        super.onReceivedHttpError(view, request, errorResponse)
    }


    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
    }

    /**
     * The load stays paused until the handler is called; both buttons call cancel, so the page is
     * never loaded past the certificate error.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
        Log.e("onReceivedSslError", error.toString())
        val context = view!!.context
        val builder = AlertDialog.Builder(context)
        builder.setMessage("이 사이트의 보안 인증서는 신뢰하는 보안 인증서가 아니어서 연결을 취소합니다.")
        builder.setPositiveButton("확인", { dialog, which -> handler.cancel() })
        builder.setNegativeButton("취소", { dialog, which -> handler.cancel() })

        val dialog = builder.create()
        dialog.show()
    }

}
