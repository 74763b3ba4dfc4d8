/*
 * Runs once a day as background work to send one re-engagement notification when the days since
 * the user's last activity reach a new milestone from ReEngagementNagMessages. schedule registers
 * the job, and doWork turns the stored last-activity timestamp and the current time into epoch
 * days. It picks the furthest milestone not yet passed, shows a notification, and stores the pair
 * (activity day, milestone) through AppSettings. That stored pair stops the same milestone from
 * being sent twice. A newer activity day starts the count again.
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
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fenmerel.app.MainActivity
import com.fenmerel.app.R
import com.fenmerel.app.data.AppDatabase
import java.util.concurrent.TimeUnit

/**
 * 마지막 활동일로부터 지난 날 수가 다음 반환점(2/6/9/14/21/26/34/49/59일, 그 뒤로는 10일마다)에
 * 이르면 재참여 알림을 1번 보낸다. 같은 미접속 기간 안에서는 반환점마다 한 번씩만 보낸다.
 */
class ReEngagementCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    companion object {
        private const val CHANNEL_ID = "fenmerel_reengagement_v1"
        private const val CUTE_CHANNEL_ID = "fenmerel_reengagement_cute_v1"
        /**
         * The ID is fixed, so each new notification replaces the previous one instead of stacking.
         */
        private const val NOTIFICATION_ID = 999002
        private const val WORK_NAME = "fenmerel_reengagement_periodic"

        /** 매일 1번씩 체크하는 반복 작업을 등록한다(이미 등록됐으면 유지). */
        fun schedule(context: Context) {
            // Repeats every day with no constraints, so it does not wait for network or charging.
            val request =
                PeriodicWorkRequestBuilder<ReEngagementCheckWorker>(1, TimeUnit.DAYS)
                    .setConstraints(Constraints.Builder().build())
                    .build()

            // KEEP leaves an already queued job unchanged, so calling schedule on every launch
            // does not restart the period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }

    override suspend fun doWork(): Result {
        val context = applicationContext
        val dao = AppDatabase.getInstance(context).todoDao()

        // If no activity has ever been recorded, there is nothing to measure from, and the run
        // ends as a success.
        val lastActivity = dao.getLastActivityTimestamp() ?: return Result.success()
        val lastActivityDay = HabitDailyTime.epochDayFor(lastActivity)
        val todayDay = HabitDailyTime.epochDayFor(System.currentTimeMillis())

        // The saved milestone only counts for the inactivity period that began on the saved
        // baseline day. For example, baseline 100 with milestone 6, then new activity on day 110,
        // gives 110 ≠ 100, so the count restarts from -1.
        val savedBaseline = AppSettings.reengagementBaselineEpochDay(context)
        val lastMilestone =
            if (savedBaseline == lastActivityDay) {
                AppSettings.reengagementLastMilestone(context)
            } else {
                -1  // 새 미접속 기간 — 이전 기록 리셋
            }

        val elapsedDays = (todayDay - lastActivityDay).toInt()
        // A negative gap, when the last activity is dated after today, is skipped.
        if (elapsedDays < 0) return Result.success()

        // 경과 일수를 넘지 않는 마지막 반환점
        var targetMilestone = lastMilestone
        // This jumps straight to the furthest milestone reached. Example: lastMilestone -1 and
        // elapsedDays 10 go through 2, 6 and 9, then stop at 14, so only day 9 is sent. The loop
        // ends because nextMilestoneDay always returns a value above its argument.
        while (true) {
            val next = ReEngagementNagMessages.nextMilestoneDay(targetMilestone)
            if (next > elapsedDays) break
            targetMilestone = next
        }

        // The state is saved even if showLocalNotification returned early for lack of permission,
        // so that milestone is not tried again.
        if (targetMilestone > lastMilestone) {
            showLocalNotification(context, targetMilestone)
            AppSettings.setReengagementState(context, lastActivityDay, targetMilestone)
        }

        // Every path returns success, so WorkManager never retries a run.
        return Result.success()
    }

    private fun showLocalNotification(
        context: Context,
        milestoneDay: Int,
    ) {
        // From Android 13, posting needs the runtime permission, and without it the method posts
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val cuteSound = AppSettings.isReengagementCuteSoundEnabled(context)
        // The user's setting decides which channel is used, but both channels are created below.
        val channelId = if (cuteSound) CUTE_CHANNEL_ID else CHANNEL_ID

        val manager = context.getSystemService(NotificationManager::class.java)
        // A channel is only created when it is missing, so existing channels and any user changes
        // to them stay as they are.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel =
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.reengage_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
            channel.description = context.getString(R.string.reengage_channel_desc)
            manager.createNotificationChannel(channel)
        }
        if (manager.getNotificationChannel(CUTE_CHANNEL_ID) == null) {
            // Points the channel sound at the bundled raw resource through an android.resource
            // URI.
            val cuteUri =
                Uri.parse(
                    "android.resource://${context.packageName}/${R.raw.reengage_cute}",
                )
            val audioAttrs =
                AudioAttributes
                    .Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            val cuteChannel =
                NotificationChannel(
                    CUTE_CHANNEL_ID,
                    context.getString(R.string.reengage_channel_name_cute),
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
            cuteChannel.description = context.getString(R.string.reengage_channel_desc)
            // A channel's sound is set when the channel is created, which is why the cute sound
            // needs its own channel ID.
            cuteChannel.setSound(cuteUri, audioAttrs)
            manager.createNotificationChannel(cuteChannel)
        }

        val openIntent =
            Intent(context, MainActivity::class.java).apply {
                // Activity가 아닌 컨텍스트에서 띄우므로 새 태스크로 열고, 이미 떠 있는
                // MainActivity 위의 화면은 정리한다.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent. FLAG_IMMUTABLE is
        // required from Android 12.
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                0,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        // The milestone only decides which group of messages the text is drawn from.
        val preview = ReEngagementNagMessages.randomMessageFor(context, milestoneDay)

        val notification =
            NotificationCompat
                .Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.reengage_notif_title))
                .setContentText(preview)
                .setStyle(
                    NotificationCompat
                        .BigTextStyle()
                        .bigText(preview),
                ).setPriority(
                    NotificationCompat.PRIORITY_DEFAULT,
                ).setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }
}
