/*
 * Runs a periodic background check for a newer app build and posts a notification that opens
 * MainActivity when one is found. schedule registers the work once under a unique name, and
 * WorkManager then calls doWork about once a day. doWork skips store installs, asks
 * checkForUpdateInfo, and calls showNotification only when isNewer is true. showNotification does
 * nothing without the notification permission on Android 13 and above, creates its channel on
 * first use, and posts under a fixed ID.
 */
package com.fenmerel.app.update

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fenmerel.app.MainActivity
import com.fenmerel.app.R
import com.fenmerel.app.ui.StoreBilling
import com.fenmerel.app.ui.checkForUpdateInfo
import java.util.concurrent.TimeUnit

/** Checks once a day for a newer build and posts a notification when there is one. */
class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    companion object {
        /**
         * Android keys channel settings by this ID, so changing it creates a new channel and the
         * user's settings for the old one do not carry over.
         */
        private const val CHANNEL_ID = "fenmerel_update_v1"
        /**
         * A fixed ID means each new update notice replaces the previous one instead of stacking
         * beside it.
         */
        private const val NOTIFICATION_ID = 999003
        /**
         * KEEP matches an existing request by this name, so calling schedule on every start does
         * not reset the daily period.
         */
        private const val WORK_NAME = "fenmerel_update_check_periodic"

        /** Registers the daily check; KEEP leaves an already queued one as it is. */
        fun schedule(context: Context) {
            // WorkManager treats one day as a minimum interval, so a run can come later than
            // exactly 24 hours.
            val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(1, TimeUnit.DAYS).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }

    /**
     * Each return reports success, so a run that finds no update is not retried and the next check
     * waits for the next period.
     */
    override suspend fun doWork(): Result {
        val context = applicationContext
        // Store installs receive updates through the store.
        if (StoreBilling.isStoreInstall(context)) return Result.success()
        if (checkForUpdateInfo().isNewer) showNotification(context)
        return Result.success()
    }

    private fun showNotification(context: Context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // check. Without the grant the notice is dropped and doWork still reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        // The lookup creates the channel only on the first notice; later runs reuse it with
        // whatever settings the user gave it.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.update_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            )
            channel.description = context.getString(R.string.update_channel_desc)
            manager.createNotificationChannel(channel)
        }
        // MainActivity checks for the update on start and shows its dialog.
        val openIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
            // brings an existing MainActivity forward instead of stacking a second one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notice reuse one PendingIntent, and
        // FLAG_IMMUTABLE keeps the intent from being changed by whoever fires it.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(context.getString(R.string.update_notif_title))
            .setContentText(context.getString(R.string.update_notif_default_body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // Posting again under NOTIFICATION_ID replaces any notice still showing.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }
}
