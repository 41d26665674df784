/*
 * Receives Firebase Cloud Messaging callbacks and turns incoming messages into system
 * notifications. A new non-empty token is stored in App.prefs and sent to the server. Each
 * received message stores its A2W_linkInfo in App.prefs and posts a notification whose tap opens
 * CMWebViewActivity with the "push" action, where that stored link is read. Title and body come
 * from the data payload or the notification payload, each reduced to a two-key map for
 * sendNotification.
 */
package com.wellebex.abl.m

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.wellebex.fnlibrary.App
import com.wellebex.fnlibrary.Util
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FNFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = "FNFirebaseService"

    override fun onNewToken(token: String) {
        Log.d(TAG, "new Token: $token")
        // 토큰이 비어 있지 않을 때만 저장
        if (token != "") {
            App.prefs.fcmToken = token // FCMToken 변수저장

            Util.saveDeviceInfo(null) // 디바이스 정보 저장
            Util.sendRegistrationToServer("8096", token) // Server로 토큰값 전송
        }
    }

    @SuppressLint("LongLogTag")
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From:" + remoteMessage.from)

        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)

            // Stored whenever the data payload is non-empty, even with no title, and set to null
            // when the key is absent; a message without data leaves the previous value.
            App.prefs.linkInfo = remoteMessage.data["A2W_linkInfo"]
            if (remoteMessage.data["title"] != null) {
                val pushInfo = mapOf(Pair("title", "${remoteMessage.data["title"]}"),
                    Pair("msg", "${remoteMessage.data["body"]}"))

                sendNotification(pushInfo)
            }
        }

        // Checked independently of the data branch, so a message with both a data title and a
        // notification payload posts two notifications.
        if (remoteMessage.notification != null) {
            Log.d(TAG, "Notification Message Body: " + remoteMessage.notification?.body)

            val pushInfo = mapOf(Pair("title", "${remoteMessage.notification?.title}"),
                Pair("msg", "${remoteMessage.notification?.body}"))
            sendNotification(pushInfo)

            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification?.body)
        }
    }

    /**
     * 알림 생성
     *
     * @param result push 정보
     */
    private fun sendNotification(result: Map<String, String>) {
        val pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE
        // Used as both the PendingIntent request code and the notification id, so each message
        // gets its own entry unless two arrive within the same 7 ms step; toInt keeps only the low
        // 32 bits, so the value may be negative.
        val requestID = (System.currentTimeMillis() / 7).toInt()

        val intent = Intent(this, CMWebViewActivity::class.java)
        intent.action = "push"
        // 메인화면으로 돌아옴
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(this, requestID, intent, pendingIntentFlag)

        val channelId = getString(R.string.default_notification_channel_id)
        val channelName = getString(R.string.default_notification_channel_name)
        val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // getValue throws on a missing key, but both callers always supply "title" and "msg";
        // absent payload fields arrive here as the text "null".
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher) // 아이콘 설정
            .setContentTitle(result.getValue("title")) // 제목
            .setContentText(result.getValue("msg")) // 메시지 내용
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(result.getValue("msg"))
            )
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26; below that, NotificationCompat ignores the
        // builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)

            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(requestID, notificationBuilder.build())
    }
}
