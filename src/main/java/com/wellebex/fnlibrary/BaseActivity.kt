/*
 * Gives the app's activities a shared base. It holds a permission request code, empty permission
 * hooks for subclasses to override, and the Firebase Remote Config setup and version check. Call
 * settingRemoteConfig first and checkAppVersion only after its listener fires: until then
 * remoteConfig is null, so getAppVersion stores null and no version callback happens.
 */
package com.wellebex.fnlibrary

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

open class BaseActivity: AppCompatActivity() {
    /**
     * FNIntroActivity compares incoming permission results against this, so a subclass must set it
     * to the code it passes when requesting permissions.
     */
    var mPermissionRequestCode: Int = 0

    private var remoteConfig: FirebaseRemoteConfig? = null

    interface VersionListener {
        fun onVersionChecked(result: Int)
    }
    interface RemoteConfigListener {
        fun onCompleteRemoteConfig()
    }

    open fun onPermissionGranted() {}
    open fun onPermissionDenied() {}
    open fun onPermissionDeniedNeverShow() {}


    // 파이어베이스 Remote Config 세팅 작업
    fun settingRemoteConfig(listener: RemoteConfigListener) {

        remoteConfig = FirebaseRemoteConfig.getInstance()
        // Within 600 seconds (10 minutes) of the last successful fetch, fetches are served from
        // the local cache instead of the server.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(600)
            .build()
        remoteConfig!!.setConfigSettingsAsync(configSettings)

        // The listener runs on both success and failure, so callers always proceed. Passing the
        // activity scopes the callback, and it is removed when the activity stops.
        remoteConfig!!.fetchAndActivate()
            .addOnCompleteListener(this, OnCompleteListener<Boolean> { task ->
                if (task.isSuccessful) {
                    val updated = task.result
                    Log.d("remoteConfig", "Config params updated: $updated")
                    remoteConfig?.activate()
                    listener.onCompleteRemoteConfig()
                } else {
                    Log.e("remoteConfig", "Fetch failed")
                    // 실패해도 기존 값으로 계속 진행
                    listener.onCompleteRemoteConfig()
                }
            })
    }

    fun getAppVersion(): String? {
        val serverVersion = remoteConfig?.getString("lastest_android_version")
        // The server value is written to preferences first, then read back from them, so the
        // return value is what the preferences wrapper holds.
        App.prefs.serverAppVersion = serverVersion
        return App.prefs.serverAppVersion
    }

    fun checkAppVersion(listener: VersionListener, appVersion: String) {
        // If the server version is null, compareResult is null and no comparison is made.
        val compareResult = getAppVersion()?.let { Util.compareVersion(it, appVersion) }
        // 서버 버전이 없으면 콜백을 호출하지 않음
        compareResult?.let { listener.onVersionChecked(it) }
    }
}
