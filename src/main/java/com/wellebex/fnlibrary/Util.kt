package com.wellebex.fnlibrary

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.net.HttpURLConnection
import java.net.URISyntaxException
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

object Util {
    private const val TAG = "Util"

    // FNWebViewClient의 이미지 다운로드에 필요한 저장소 권한
    private val STORAGE_PERMISSIONS =
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Builds A2W_deviceInfo from serial, deviceKind, appVersion, packageName and fcmToken and stores
     * it in App.prefs.deviceInfo, URL-encoded, as it travels in a URL query and a header. A context
     * refreshes the device's values first; null builds from what is stored.
     */
    @SuppressLint("HardwareIds")
    fun saveDeviceInfo(context: Context?) {
        val prefs = App.prefs
        if (context != null) {
            prefs.serial = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            prefs.deviceKind = Build.MODEL
            prefs.appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }
        val info = listOf(prefs.serial, prefs.deviceKind, prefs.appVersion, prefs.packageName, prefs.fcmToken)
            .joinToString("|") { it ?: "" }
        prefs.deviceInfo = URLEncoder.encode(info, "UTF-8")
    }

    // 저장소 권한이 없으면 요청하고 false를 반환함 (결과는 onRequestPermissionsResult로 전달됨)
    fun checkPermission(activity: BaseActivity): Boolean {
        val missing = STORAGE_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            return true
        }
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), activity.mPermissionRequestCode)
        return false
    }

    /**
     * 1 when the server's version is newer in its major part, 2 when newer in a lesser part, 0
     * otherwise (equal, older, empty or unreadable). Missing parts count as 0.
     */
    fun compareVersion(serverVersion: String, appVersion: String): Int {
        val server = serverVersion.split(".").map { it.trim().toIntOrNull() ?: return 0 }
        val app = appVersion.split(".").map { it.trim().toIntOrNull() ?: return 0 }
        val i = (0 until maxOf(server.size, app.size))
            .firstOrNull { server.getOrElse(it) { 0 } != app.getOrElse(it) { 0 } } ?: return 0
        return when {
            server.getOrElse(i) { 0 } < app.getOrElse(i) { 0 } -> 0
            i == 0 -> 1
            else -> 2
        }
    }

    // 다운로드 페이지를 앱 밖에서 엶
    fun goToUpdateApp(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Constants.DOWNLOAD)))
    }

    // URL을 다른 앱에 넘김; 받을 앱이 없으면 false
    fun url_scheme_intent(view: WebView, url: String): Boolean {
        return try {
            val intent = if (url.startsWith("intent:")) {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
            view.context.startActivity(intent)
            true
        } catch (e: URISyntaxException) {
            Log.e(TAG, "url_scheme_intent: $url", e)
            false
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "url_scheme_intent: $url", e)
            false
        }
    }

    // URL의 query parameter; query가 없으면 null
    fun getQueryString(url: String): Map<String, String>? {
        val uri = Uri.parse(url)
        if (uri.query == null) {
            return null
        }
        return uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" }
    }

    fun getIsWebview(): String = "Y"

    // 푸시 서버(App.Web.PUSH_URL)에 토큰 등록; 실패는 로그만 남김
    fun sendRegistrationToServer(code: String, token: String) {
        val form = mapOf("code" to code, "token" to token, "deviceInfo" to (App.prefs.deviceInfo ?: ""))
            .entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        val url = App.Web.PUSH_URL
        thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(form.toByteArray()) }
                Log.d(TAG, "sendRegistrationToServer: ${connection.responseCode}")
                connection.disconnect()
            } catch (e: Exception) {
                Log.e(TAG, "sendRegistrationToServer failed: $url", e)
            }
        }
    }
}
