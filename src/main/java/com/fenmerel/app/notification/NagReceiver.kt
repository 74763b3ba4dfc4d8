package com.fenmerel.app.notification

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fenmerel.app.R
import com.fenmerel.app.data.AppDatabase
import com.fenmerel.app.data.TodoCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NagReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val itemId = intent.getLongExtra("item_id", -1L)
        // Alarms without a non-negative item id are dropped; -1 is the default when the extra is
        // absent.
        if (itemId < 0L) return
        // After goAsync, the finally block must call finish on every path, including each early
        // return.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val dao = AppDatabase.getInstance(context).todoDao()
                val item = dao.getById(itemId) ?: return@launch
                // Only a habit completed earlier on the same calendar day counts as done today;
                // for other categories this is always false.
                val alreadyDoneToday = item.category == TodoCategory.HABIT &&
                    item.completedAt != null && HabitDailyTime.isSameDay(item.completedAt, System.currentTimeMillis())
                // Muted items and completed non-habits return without scheduling again, so their
                // nagging ends here.
                if (item.isMuted) return@launch
                if (item.category != TodoCategory.HABIT && item.isCompleted) return@launch
                // Non-habits in quiet hours are pushed to the end of the quiet window instead of
                // their usual next slot.
                if (!alreadyDoneToday && item.category != TodoCategory.HABIT && QuietHours.isQuietAt(context, System.currentTimeMillis())) {
                    AlarmScheduler.postponeUntilQuietEnds(context, item)
                    return@launch
                }
                // Habits done today or in quiet hours skip this ring and move to their next
                // regular alarm.
                if (alreadyDoneToday || QuietHours.isQuietAt(context, System.currentTimeMillis())) {
                    AlarmScheduler.scheduleNext(context, item)
                    return@launch
                }
                // A completed habit from an earlier day is reopened before nagging again
                val live = if (item.category == TodoCategory.HABIT && item.isCompleted) {
                    item.copy(isCompleted = false, completedAt = null).also { dao.update(it) }
                } else item
                try {
                    val rawMessage = NagMessageBuilder.messageFor(context, live)
                    val captionFile = VoiceCache.captionFileFor(context, live.id)
                    val caption = if (captionFile.exists()) captionFile.readText().trim().ifBlank { null } else null
                    val message = if (rawMessage != null && caption != null) {
                        "$rawMessage\n$caption"
                    } else rawMessage
                    val vibrate = AppSettings.isVibrationEnabled(context)
                    val playSound = AppSettings.isVoiceEnabled(context)
                    // The voice setting also serves as the sound flag for the channel choice;
                    // playback additionally needs this item's cached voice file.
                    val voicePlayable = AppSettings.isVoiceEnabled(context) && VoiceCache.fileFor(context, live.id).exists()
                    // If voice is on and the category qualifies but no file is cached, the notice
                    // tells the user why no Listen action appears.
                    val shownMessage = if (!voicePlayable && NagMessageBuilder.isVoiceEligible(live.category)
                        && AppSettings.isVoiceEnabled(context)) {
                        message?.let { it + "\n" + context.getString(R.string.voice_not_ready_notice) }
                    } else message
                    // The call screen is offered only when voice can actually play and call style
                    // is enabled.
                    val callPendingIntent: PendingIntent? = if (voicePlayable && AppSettings.isCallStyleEnabled(context)) {
                        val callIntent = Intent(context, IncomingCallActivity::class.java).apply {
                            putExtra("item_id", live.id)
                            putExtra("call_title", live.title)
                            putExtra("call_persona", effectivePersonaId(context, live.persona))
                            putExtra("call_category", live.category.name)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION
                        }
                        PendingIntent.getActivity(
                            context, live.id.toInt(), callIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    } else null
                    if (shownMessage != null) {
                        NotificationHelper.show(context, live.id, shownMessage, vibrate, playSound, voicePlayable,
                            callPendingIntent)
                        if (live.category == TodoCategory.HABIT) {
                            val today = HabitDailyTime.epochDayFor(System.currentTimeMillis())
                            // The count restarts daily: a stored day equal to today with count 2
                            // gives 3, while any other stored day gives 1.
                            val newRingCount = if (live.todayRingEpochDay == today) live.todayRingCount + 1 else 1
                            dao.updateTodayRingCount(live.id, today, newRingCount)
                        }
                    }
                } catch (e: Exception) {
                    // A failed notification still leads to the next alarm being scheduled
                }
                AlarmScheduler.scheduleNext(context, live)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
