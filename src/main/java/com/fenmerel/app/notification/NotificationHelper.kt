/*
 * Posts one nag notification per item on one of three pre-built channels, chosen from the vibrate
 * and sound flags. Each call first makes sure the channels exist. It then builds a notification
 * that opens MainActivity when tapped. It can also carry a full-screen call intent and a Listen
 * action that broadcasts to PlayVoiceReceiver.
 */
package com.fenmerel.app.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.fenmerel.app.MainActivity
import com.fenmerel.app.R

/**
 * Delivers nag reminders via notifications.
 *
 * Notification creation is gated on POST_NOTIFICATIONS (runtime permission on API 33+);
 * without it [show] returns silently.
 */
object NotificationHelper {

    /**
     * Android fixes a channel's sound and vibration once it is created, so each combination has
     * its own id, and changing a channel's behaviour needs a new id.
     */
    private const val CHANNEL_SOUND = "fenmerel_nag_sound_v4"
    private const val CHANNEL_VIBRATE = "fenmerel_nag_vibrate_v4"
    private const val CHANNEL_BOTH = "fenmerel_nag_both_v4"

    // 300ms on, 200ms off, 300ms on
    private val VIBRATION_PATTERN = longArrayOf(0, 300, 200, 300)

    private val notificationAudioAttributes = AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .build()

    /**
     * Creates only channels not yet registered, so repeated calls leave existing channels,
     * including user edits to them, untouched.
     */
    private fun ensureChannels(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val soundUri: Uri? = Settings.System.DEFAULT_NOTIFICATION_URI

        if (nm.getNotificationChannel(CHANNEL_SOUND) == null) {
            val ch = NotificationChannel(
                CHANNEL_SOUND,
                context.getString(R.string.nag_channel_sound_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.nag_channel_sound_desc)
                // The sound channel turns vibration off and the vibrate channel clears its sound,
                // so each behaves only as its name says.
                enableVibration(false)
                setSound(soundUri, notificationAudioAttributes)
            }
            nm.createNotificationChannel(ch)
        }

        if (nm.getNotificationChannel(CHANNEL_VIBRATE) == null) {
            val ch = NotificationChannel(
                CHANNEL_VIBRATE,
                context.getString(R.string.nag_channel_vibrate_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.nag_channel_vibrate_desc)
                setSound(null, null)
                enableVibration(true)
                vibrationPattern = VIBRATION_PATTERN
            }
            nm.createNotificationChannel(ch)
        }

        if (nm.getNotificationChannel(CHANNEL_BOTH) == null) {
            val ch = NotificationChannel(
                CHANNEL_BOTH,
                context.getString(R.string.nag_channel_both_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.nag_channel_both_desc)
                enableVibration(true)
                vibrationPattern = VIBRATION_PATTERN
                setSound(soundUri, notificationAudioAttributes)
            }
            nm.createNotificationChannel(ch)
        }
    }

    fun show(
        context: Context,
        itemId: Long,
        message: String,
        vibrate: Boolean = false,
        soundEnabled: Boolean = true,
        hasVoice: Boolean = false,
        fullScreenIntent: PendingIntent? = null
    ) {
        // Before API 33 the permission is granted at install, so only newer versions need the
        // runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) return
        }
        ensureChannels(context)

        // Vibrate with sound gives both, and vibrate alone gives vibrate-only; with vibrate false
        // the sound channel is used whatever soundEnabled is.
        val channelId = when {
            vibrate && soundEnabled -> CHANNEL_BOTH
            vibrate -> CHANNEL_VIBRATE
            else -> CHANNEL_SOUND
        }

        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The item id as request code keeps a separate PendingIntent per item, and
        // FLAG_UPDATE_CURRENT reuses the one already registered.
        val contentPendingIntent = PendingIntent.getActivity(
            context,
            itemId.toInt(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(contentPendingIntent)

        // From API 26 the channel governs vibration and importance; the builder's pattern and
        // priority matter only on older versions.
        if (vibrate) builder.setVibrate(VIBRATION_PATTERN)

        if (fullScreenIntent != null) {
            // Passing true marks the intent as high priority, so with the call category the system
            // may open the call screen rather than only a heads-up.
            builder.setFullScreenIntent(fullScreenIntent, true)
            builder.setCategory(NotificationCompat.CATEGORY_CALL)
        }

        if (hasVoice) {
            // The Listen action sends item_id to PlayVoiceReceiver; as a broadcast it does not
            // clash with the activity intents sharing the same request code.
            val playIntent = Intent(context, PlayVoiceReceiver::class.java).apply {
                putExtra("item_id", itemId)
            }
            val playPendingIntent = PendingIntent.getBroadcast(
                context,
                itemId.toInt(),
                playIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.addAction(
                android.R.drawable.ic_media_play,
                context.getString(R.string.action_listen),
                playPendingIntent
            )
        }

        // With the item id as notification id, each item shows at most one notification, and a
        // repeated nag replaces it.
        NotificationManagerCompat.from(context).notify(itemId.toInt(), builder.build())
    }
}
