/*
 * Turns Firebase Cloud Messaging events into app state and notifications. A new token is saved to
 * preferences, subscribed to TOPIC_ALL and registered with the server. An incoming message has its
 * fields read first. If the app is in the foreground, the message goes to AppState as an in-app
 * banner. Otherwise it is saved through AudioShopRepository while sendNotification builds a tray
 * entry that reopens MainActivity and may carry link buttons.
 */
package com.evleria.dreamcode.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.evleria.dreamcode.MainActivity
import com.evleria.dreamcode.R
import com.evleria.dreamcode.data.repository.AudioShopRepository
import com.evleria.dreamcode.domain.model.NotificationButton
import com.evleria.dreamcode.presentation.NotificationButtonParser
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Server registration runs on a detached IO coroutine whose exceptions are only printed, so
     * the stored token and topic subscription do not depend on it.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // ذخیره توکن جدید در شرد پرفرنسز
        val sharedPref = getSharedPreferences("AudioShopPrefs", MODE_PRIVATE)
        sharedPref.edit {
            putString("fcm_token", token)
        }
        
        // سابسکرایب خودکار توکن به توپیک
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_ALL)
        
        // ثبت توکن روی سرور سایت
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repo = AudioShopRepository.getInstance(applicationContext)
                repo.registerPushToken(token)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // استخراج عنوان و متن از دیتای نوتیفیکیشن یا کلید اعلان فایربیس
        val data = remoteMessage.data
        
        // Each field prefers the data map, then the notification payload, then a default; a
        // message with only a notification title uses that title.
        val title = data["title"] ?: remoteMessage.notification?.title ?: "پیام جدید"
        val body = data["body"] ?: remoteMessage.notification?.body ?: ""
        val imageUrl = data["image"] ?: remoteMessage.notification?.imageUrl?.toString()
        // The data key link wins over action_url when both are present.
        val actionUrl = data["link"] ?: data["action_url"]
        // A blank button_text such as " " becomes null through ifBlank, so it gets the default
        // label.
        val buttonText = data["button_text"]?.ifBlank { null } ?: "مشاهده"
        val messageId = remoteMessage.messageId

        // If the app is on the foreground, don't interrupt with a
        // system tray notification — hand the content to AppState so any
        // screen can render it as an in-app banner instead.
        if (AppState.isForeground) {
            AppState.publishPush(
                AppState.InAppPush(
                    title = title,
                    body = body,
                    productId = data["chat_product_id"]?.toIntOrNull(),
                    actionUrl = actionUrl
                )
            )
            // A foreground message is neither stored through the repository nor shown in the tray;
            // only the banner sees it.
            return
        }

        // ذخیره پیام دریافتی
        CoroutineScope(Dispatchers.IO).launch {
            // The save is not awaited: the tray notification is posted whether or not it succeeds,
            // and failures are only printed.
            try {
                val repo = AudioShopRepository.getInstance(applicationContext)
                val buttons = NotificationButtonParser.fromMap { key -> data[key] }
                val buttonsJson = NotificationButtonParser.toJson(buttons)
                repo.saveNotification(title, body, imageUrl, actionUrl, buttonText, buttonsJson, messageId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        sendNotification(title, body, imageUrl, actionUrl, buttonText, data, messageId)
    }

    private fun sendNotification(
        title: String, messageBody: String, imageUrl: String?, actionUrl: String?,
        buttonText: String, data: Map<String, String>, fcmMessageId: String?
    ) {
        val channelId = CHANNEL_ID
        // One random number serves as both the PendingIntent request code and the notification id,
        // so successive messages normally get separate tray entries rather than replacing each
        // other.
        val requestCode = Random.nextInt()

        val chatProductId = data["chat_product_id"]
        val buttonsFromPayload = NotificationButtonParser.fromMap { data[it] }
        val buttonsJson = NotificationButtonParser.toJson(buttonsFromPayload)

        // Optional extras are added only when non-blank, so a missing key means no value;
        // SINGLE_TOP with CLEAR_TOP hands the tap to an existing MainActivity instead of stacking
        // a new one.
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("notif_title", title)
            putExtra("notif_body", messageBody)
            if (!imageUrl.isNullOrBlank()) {
                putExtra("notif_image", imageUrl)
            }
            if (!actionUrl.isNullOrBlank()) {
                putExtra("notif_link", actionUrl)
            }
            putExtra("notif_button", buttonText)
            if (!fcmMessageId.isNullOrBlank()) {
                putExtra("notif_msg_id", fcmMessageId)
            }
            if (!buttonsJson.isNullOrBlank()) {
                putExtra("notif_buttons", buttonsJson)
            }
            if (!chatProductId.isNullOrBlank()) {
                putExtra("chat_product_id", chatProductId)
            }
        }

        // Intent matching ignores extras, so the random request code stops FLAG_UPDATE_CURRENT
        // from rewriting an earlier notification's extras.
        val pendingIntent = PendingIntent.getActivity(
            this, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)
            .setContentIntent(pendingIntent)

        // Payload buttons win; otherwise a non-blank actionUrl yields one button labelled
        // buttonText, and with neither there are no actions.
        val notificationButtons = if (buttonsFromPayload.isNotEmpty()) {
            buttonsFromPayload
        } else if (!actionUrl.isNullOrBlank()) {
            listOf(NotificationButton(buttonText, actionUrl))
        } else {
            emptyList()
        }

        // take(3) runs before the link check, so a button without a link still uses one of the
        // three slots.
        notificationButtons.take(3).forEach { button ->
            val link = button.link ?: return@forEach
            builder.addAction(
                R.drawable.ic_notification,
                button.text,
                openLink(link)
            )
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // ایجاد کانال برای اندروید ۸ به بالا
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every message; for an id that already exists, the call
            // keeps settings the user changed.
            val channel = NotificationChannel(
                channelId,
                "اعلانات عمومی",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = "کانال اصلی اعلانات اپلیکیشن"
            notificationManager.createNotificationChannel(channel)
        }

        if (!imageUrl.isNullOrBlank()) {
            // Posting waits for the download, up to 15 seconds to connect plus 15 to read, and
            // falls back to big-text style when no bitmap arrives.
            CoroutineScope(Dispatchers.IO).launch {
                val bitmap = getBitmapFromUrl(imageUrl)
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap)
                    builder.setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon(null as Bitmap?)
                            .setBigContentTitle(title)
                            .setSummaryText(messageBody)
                    )
                } else {
                    builder.setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
                }
                notificationManager.notify(requestCode, builder.build())
            }
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
            notificationManager.notify(requestCode, builder.build())
        }
    }

    /**
     * Action buttons open their link through ACTION_VIEW, bypassing MainActivity; NEW_TASK is set
     * because the launch starts outside an activity.
     */
    private fun openLink(link: String): PendingIntent {
        val requestCode = Random.nextInt()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Returns null on a malformed URL, a failed connection or read, or data that BitmapFactory
     * cannot decode.
     */
    private fun getBitmapFromUrl(imageUrl: String): Bitmap? {
        return try {
            val url = URL(imageUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.connect()
            val input = connection.inputStream
            input.use { BitmapFactory.decodeStream(it) }.also { connection.disconnect() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    companion object {
        /**
         * Shared by the builder and by channel creation, so both name the same channel.
         */
        const val CHANNEL_ID = "fcm_default_channel"
        const val TOPIC_ALL = "all_users"
    }
}
