/*
 * Runs the startup screen: it fixes portrait mode without a title bar, then chains the permission
 * check, remote config, the version check and the move to CMWebViewActivity. Each permission
 * callback records the result in permissionResult and starts remote config. Completing remote
 * config starts the version check against "6.0", and onVersionChecked either shows an update
 * dialog or schedules the delayed start through IntroHandler.
 */
package com.wellebex.abl.m

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log

import com.wellebex.fnlibrary.App
import com.wellebex.fnlibrary.BaseActivity
import com.wellebex.fnlibrary.FNIntroActivity
import com.wellebex.fnlibrary.Util

class IntroActivity : FNIntroActivity(), BaseActivity.VersionListener, BaseActivity.RemoteConfigListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the value is already in App.prefs while the base class
        // initializes.
        App.prefs.packageName = applicationContext.packageName
        super.onCreate(savedInstanceState)

        // 제목줄 제거
        supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        // 화면 회전막기
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        Util.saveDeviceInfo(this)
        context = this

        // This is the delay before moving on after the version check; it is 1500 ms when the
        // launching intent has no such extra.
        delayMillis = intent.getIntExtra("delayMillis", 1500)

        // When the check fails, remote config waits for a permission callback. All three callbacks
        // continue the startup, so a denial only sets permissionResult to PERMISSION_DENIED.
        if (Util.checkPermission(this)) {
            permissionResult = PackageManager.PERMISSION_GRANTED
            settingRemoteConfig(this)
        }

        System.out.print(thisTAG)
    }

    override fun startMainActivity() {
        // Replaces this activity's intent property; the finish call afterwards removes the intro
        // screen from the back stack.
        intent = Intent(context, CMWebViewActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(intent)
        finish()
    }

    override fun goToUpdateApp() {
        Log.d(thisTAG, "goToUpdateApp")
        Util.goToUpdateApp(this)
    }

    override fun onPermissionGranted() {
        System.out.print("onPermissionGranted")
        permissionResult = PackageManager.PERMISSION_GRANTED
        settingRemoteConfig(this)
    }

    override fun onPermissionDenied() {
        System.out.print("onPermissionDenied")
        permissionResult = PackageManager.PERMISSION_DENIED
        settingRemoteConfig(this)
    }

    override fun onPermissionDeniedNeverShow() {
        System.out.print("onPermissionDeniedNeverShow")
        permissionResult = PackageManager.PERMISSION_DENIED
        settingRemoteConfig(this)
    }

    override fun onVersionChecked(result: Int) {
        // A result of 1 shows R.string.major_update with only an update button, so this dialog
        // offers no way on to the main screen.
        if (result == 1) {
            val dialog = AlertDialog.Builder(this).run {
                setTitle(R.string.update)
                setMessage(R.string.major_update)

                setPositiveButton(R.string.update) { _, _ -> goToUpdateApp() }

                create()
            }
            dialog.show()
        } else if (result == 2) {
            val dialog = AlertDialog.Builder(this).run {
                setTitle(R.string.update)
                setMessage(R.string.minor_update)

                setPositiveButton(R.string.update) { _, _ -> goToUpdateApp() }
                setNegativeButton(R.string.later) { _, _ -> IntroHandler().sendEmptyMessageDelayed(0, delayMillis.toLong()) }

                create()
            }
            dialog.show()
        } else {
            IntroHandler().sendEmptyMessageDelayed(0, delayMillis.toLong())
        }
    }

    override fun onCompleteRemoteConfig() {
        System.out.print("onCompleteRemoteConfig")
        checkAppVersion(this, "6.0")
    }
}
