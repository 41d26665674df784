/*
 * Provides a base intro screen for subclasses to extend. They override startMainActivity,
 * goToUpdateApp and the permission hooks and set permissionResult. onRequestPermissionsResult
 * sends the outcome of a permission request either to those hooks or to a blocking dialog that
 * offers to exit or open app settings. IntroHandler makes the final choice when a message reaches
 * it: a denied permissionResult shows the same dialog, and anything else starts the main activity.
 * A subclass must therefore update permissionResult before the handler's message is processed.
 */
package com.wellebex.fnlibrary

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat

open class FNIntroActivity : BaseActivity() {
    open var delayMillis = 2000
    val thisTAG = FNIntroActivity::class.java.simpleName
    /**
     * IntroHandler treats PERMISSION_DENIED as not granted and shows the permission dialog; any
     * other value starts the main activity.
     */
    var permissionResult = PackageManager.PERMISSION_DENIED
    lateinit var context : Context

    open fun startMainActivity(){
        Log.d(thisTAG, "startMainActivity")
    }

    open fun goToUpdateApp() {
        Log.d(thisTAG, "goToUpdateApp")
    }

    /**
     * Results are acted on only on Android M or later and only for mPermissionRequestCode. If the
     * request was interrupted and grantResults is empty, no hook is called.
     */
    override fun onRequestPermissionsResult(requestCode:Int, permissions:Array<out String> ,grantResults:IntArray) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == mPermissionRequestCode) {
                if(grantResults.isEmpty())
                    return

                // 권한 획득 성공
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted()
                }
                // 권한 획득 실패
                else {
                    // The first DENIED entry shows a non-cancelable dialog and returns, so the
                    // user must choose between exiting and opening settings.
                    for(result in grantResults) {
                        if(result == PackageManager.PERMISSION_DENIED) {
                            AlertDialog.Builder(this)
                                .setTitle("알림")
                                .setMessage("권한을 허용해주셔야 앱을 이용할 수 있습니다.")
                                .setPositiveButton("종료") { dialog, which ->
                                    dialog.dismiss()
                                    // Finishes this activity only. The same choice in IntroHandler
                                    // also ends the process.
                                    this@FNIntroActivity.finish()
                                }
                                .setNegativeButton("권한 설정") { dialog, which ->
                                    dialog.dismiss()
                                    // The "package:" URI opens this app's own details page in
                                    // system settings, where permissions can be changed.
                                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + this@FNIntroActivity.applicationContext.packageName))
                                    // application context에서 시작하므로 새 task가 필요함
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    this@FNIntroActivity.applicationContext.startActivity(intent)
                                }
                                .setCancelable(false)
                                .show()
                            return
                        }
                    }
                    Toast.makeText(this, "Succeed Read/Write external storage !", Toast.LENGTH_SHORT).show()

                    if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        // 다시 묻지 않음 클릭
                        onPermissionDeniedNeverShow()
                        return
                    }
                    // 거절
                    onPermissionDenied()
                }
            }
        }
    }

    /**
     * Declared as an inner class so it can read permissionResult and call the activity's methods.
     * The no-argument Handler constructor binds it to the Looper of the thread that creates it.
     */
    inner class IntroHandler() : Handler() {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Sets RESULT_OK before deciding, so a caller of this activity gets OK on either path.
            setResult(Activity.RESULT_OK)
            // Reads permissionResult when the message is handled, not when it is sent. With the
            // default PERMISSION_DENIED (-1) the dialog appears; if a subclass sets it to
            // PERMISSION_GRANTED (0) first, startMainActivity runs.
            if (permissionResult == PackageManager.PERMISSION_DENIED)
                AlertDialog.Builder(this@FNIntroActivity)
                    .setTitle("알림")
                    .setMessage("권한을 허용해주셔야 앱을 이용할 수 있습니다.")
                    .setPositiveButton("종료") { dialog, which ->
                        dialog.dismiss()
                        this@FNIntroActivity.finish()
                        // After finishing the activity, this terminates the whole process with
                        // exit code 0.
                        System.exit(0)
                    }
                    .setNegativeButton("권한 설정") { dialog, which ->
                        dialog.dismiss()
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + this@FNIntroActivity.applicationContext.packageName))
                        // application context에서 시작하므로 새 task가 필요함
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        this@FNIntroActivity.applicationContext.startActivity(intent)
                    }
                    .setCancelable(false)
                    .show()
            else
                startMainActivity()
        }
    }


}
