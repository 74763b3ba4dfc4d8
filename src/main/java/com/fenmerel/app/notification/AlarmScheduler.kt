package com.fenmerel.app.notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.fenmerel.app.data.AppDatabase
import com.fenmerel.app.data.TodoCategory
import com.fenmerel.app.data.TodoDao
import com.fenmerel.app.data.TodoItem
import java.util.Calendar
import java.util.concurrent.TimeUnit

object AlarmScheduler {

    /**
     * Intent extra key read by the receivers to find which item fired.
     */
    const val EXTRA_ITEM_ID = "item_id"

    /** [NagReceiver] 用の PendingIntent。requestCode は [TodoItem.id]。 */
    private fun pendingIntent(context: Context, itemId: Long): PendingIntent {
        val intent = Intent(context, NagReceiver::class.java).apply {
            putExtra(EXTRA_ITEM_ID, itemId)
        }
        // Android matches PendingIntents by request code and Intent target, ignoring extras, so
        // cancel() can rebuild this one to remove the alarm. FLAG_UPDATE_CURRENT replaces the
        // extras of an existing match.
        return PendingIntent.getBroadcast(
            context,
            itemId.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // 通知の約1分前に PrepareVoiceReceiver を起こすためのリード時間。
    private val prepareLeadTimeMillis = TimeUnit.MINUTES.toMillis(1)
    /**
     * Example: item 42 uses request code 42 for the nag alarm and 1_000_042 for the prepare alarm.
     */
    private const val PREPARE_REQUEST_CODE_OFFSET = 1_000_000
    /**
     * Any two items' trigger times closer than this count as a collision in avoidCollisions.
     */
    private val minGapBetweenItemsMillis = TimeUnit.MINUTES.toMillis(15)

    /**
     * Caps the collision loop so a crowded schedule still ends; the last pushed time is used even
     * if it still collides.
     */
    private const val MAX_COLLISION_PUSH_ATTEMPTS = 50

    private fun preparePendingIntent(context: Context, itemId: Long): PendingIntent {
        val intent = Intent(context, PrepareVoiceReceiver::class.java).apply {
            putExtra(EXTRA_ITEM_ID, itemId)
        }
        val requestCode = itemId.toInt() + PREPARE_REQUEST_CODE_OFFSET
        return PendingIntent.getBroadcast(
            context,
            // 通知用PendingIntentとExtraが同値のため重複を避け、別のBroadcast PendingIntentにする。
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    suspend fun rescheduleAll(context: Context) {
        val dao = AppDatabase.getInstance(context).todoDao()
        // Each item's two alarms are cancelled before scheduleNext sets new ones. Muted or
        // finished items therefore end up with no alarm.
        dao.getAllActive().forEach { item ->
            cancel(context, item.id)
            scheduleNext(context, item)
        }
    }

    fun cancel(context: Context, itemId: Long) {
        // Removes both the nag and the prepare alarm for the item. Nothing is written to the
        // database.
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendingIntent(context, itemId))
        am.cancel(preparePendingIntent(context, itemId))
    }

    suspend fun scheduleNext(context: Context, item: TodoItem) {
        val dao = AppDatabase.getInstance(context).todoDao()

        // A muted item returns at once, leaving its stored time and any existing alarms untouched.
        if (item.isMuted) return

        // 完了済みでトリガーなし（習慣以外）
        if (item.isCompleted && item.category != TodoCategory.HABIT) {
            dao.updateNextTriggerAtMillis(item.id, null)
            return
        }

        // A null result (e.g. SHOPPING, MEMO, or every reminder already in the past) clears the
        // stored time, so the item no longer counts in other items' collision checks.
        val rawTrigger = nextTriggerMillis(context, item)
        if (rawTrigger == null) {
            dao.updateNextTriggerAtMillis(item.id, null)
            return
        }

        val floor = System.currentTimeMillis() + 60_000L
        // Order matters: collisions are resolved first, then the one-minute floor, then quiet
        // hours. The final time may therefore land within the 15-minute gap of another item if
        // QuietHours moves it.
        val trigger = QuietHours.pushOutsideQuietHours(
            context,
            avoidCollisions(context, dao, item.id, rawTrigger).coerceAtLeast(floor)
        )

        scheduleAt(context, dao, item, trigger)
    }

    /** 静穏時帯の後ろに時刻を繰り下げて登録し直す。 */
    suspend fun postponeUntilQuietEnds(context: Context, item: TodoItem) {
        val dao = AppDatabase.getInstance(context).todoDao()
        val floor = System.currentTimeMillis() + 60_000L
        // Starts from one minute ahead rather than the item's own schedule. Collision pushes
        // afterwards also pass through QuietHours.
        val rescheduled = QuietHours.pushOutsideQuietHours(context, floor)
        val trigger = avoidCollisions(context, dao, item.id, rescheduled)
        scheduleAt(context, dao, item, trigger)
    }

    private suspend fun scheduleAt(
        context: Context,
        dao: TodoDao,
        item: TodoItem,
        triggerAt: Long,
    ) {
        // The time is saved before the alarm is set, so later avoidCollisions calls for other
        // items already see it.
        dao.updateNextTriggerAtMillis(item.id, triggerAt)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Before Android S no permission check exists, so exact alarms are always used there. From
        // S on, inexact alarms are used when the permission is missing.
        val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
        schedule(am, canExact, triggerAt, pendingIntent(context, item.id))

        // 音声対象のカテゴリは約1分前に PrepareVoiceReceiver も起こす。
        if (NagMessageBuilder.isVoiceEligible(item.category)) {
            val prepareAt = triggerAt - prepareLeadTimeMillis
            // Only set when the lead time is still ahead. A trigger 30 seconds away gets no
            // prepare alarm.
            if (prepareAt > System.currentTimeMillis()) {
                schedule(am, canExact, prepareAt, preparePendingIntent(context, item.id))
            }
        }
    }

    /**
     * 候補時刻に他の発火予定が近すぎれば、一定間隔（minGap）以上離れるまで繰り下げる。
     * 繰り下がった先が静穏時帯に入る場合は静穏時帯の外側まで。
     */
    private suspend fun avoidCollisions(
        context: Context,
        dao: TodoDao,
        itemId: Long,
        candidate: Long,
    ): Long {
        var time = candidate
        repeat(MAX_COLLISION_PUSH_ATTEMPTS) {
            // Re-queried on every pass with a fresh "now". Example: others at 10:00 and 10:10,
            // candidate 10:05 → 10:20 (still within 15 min of 10:10) → 10:35 → returned.
            val collision = dao
                .otherFutureTriggerTimes(itemId, System.currentTimeMillis())
                .any { kotlin.math.abs(it - time) < minGapBetweenItemsMillis }
            if (!collision) return time
            time = QuietHours.pushOutsideQuietHours(
                context,
                time + minGapBetweenItemsMillis,
            )
        }
        return time
    }

    private fun schedule(am: AlarmManager, canExact: Boolean, triggerAt: Long, pi: PendingIntent) {
        // Repeats the one-minute floor so no alarm is registered for the past or the next few
        // seconds.
        val safe = triggerAt.coerceAtLeast(System.currentTimeMillis() + 60_000L)
        if (canExact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safe, pi)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safe, pi)
    }

    /**
     * 静穏時帯を避けた次の通知時刻を返す。null は今後トリガーなし。
     */
    private fun nextTriggerMillis(context: Context, item: TodoItem): Long? {
        val raw = rawNextTriggerMillis(context, item) ?: return null
        return QuietHours.pushOutsideQuietHours(context, raw)
    }

    /**
     * Midnight in the device's default time zone.
     */
    private fun startOfDayMillis(millis: Long): Long =
        Calendar.getInstance().apply {
            timeInMillis = millis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    private fun rawNextTriggerMillis(context: Context, item: TodoItem): Long? = when (item.category) {
        TodoCategory.HABIT -> {
            val now = System.currentTimeMillis()
            // A habit counts as done today if it was completed or declined today.
            val justCompleted = item.completedAt != null && HabitDailyTime.isSameDay(item.completedAt, now)
            val declinedToday = item.lastDeclinedEpochDay != null &&
                item.lastDeclinedEpochDay == HabitDailyTime.epochDayFor(now)
            val completedToday = justCompleted || declinedToday
            // A set daily time wins. Without one, a habit done today waits 24 hours from now;
            // otherwise HabitWindowSchedule picks the time.
            item.dailyTimeMinutes?.let { HabitDailyTime.nextTrigger(it, completedToday) }
                ?: if (completedToday) now + TimeUnit.DAYS.toMillis(1)
                else HabitWindowSchedule.nextTrigger()
        }

        TodoCategory.BACKLOG -> {
            // 保存済みの次回時刻がまだ未来ならそれを使う。
            val pending = item.nextTriggerAtMillis
            // Keeps a BACKLOG item's random time stable across rescheduleAll calls until that time
            // has passed.
            if (pending != null && pending > System.currentTimeMillis()) {
                pending
            } else {
                // 作成日の暦日から数えた次の到達日の、静穏時帯外のランダムな時刻。
                val anchorDay = startOfDayMillis(item.createdAt)
                // Days are counted between day starts. An item created at 23:00 two calendar days
                // ago counts as 2, also across a daylight-saving change.
                val elapsedDays = AppointmentRecurrence.daysUntil(System.currentTimeMillis(), item.createdAt).toInt()
                // The day offset is added to the creation day's midnight, not to the current day.
                val nextMilestoneDay = BacklogNagMessages.nextMilestoneDay(elapsedDays)
                // Calendar days are added, so a 23- or 25-hour day on the way cannot move the
                // milestone onto a neighbouring day.
                val scheduledDayAt = Calendar.getInstance().apply {
                    timeInMillis = anchorDay
                    add(Calendar.DAY_OF_YEAR, nextMilestoneDay)
                }.timeInMillis
                QuietHours.randomAllowedTimeOnDay(context, scheduledDayAt)
            }
        }

        TodoCategory.APPOINTMENT -> {
            // Without an appointment date there is no reminder.
            val target = item.appointmentDateMillis ?: return null
            val recurrence = item.appointmentRecurrence
            if (recurrence != null) {
                val occurrence = AppointmentRecurrence.nextOccurrenceOnOrAfter(target, recurrence, System.currentTimeMillis())
                val mask = item.appointmentReminderMask
                // Earliest future candidate wins. Example: occurrence in 10 days with 14D, 7D and
                // 2D set: 14D is past, so the 7D reminder 3 days from now is chosen.
                listOfNotNull(
                    // 約1か月前（暦月で逆算）
                    if (mask and TodoItem.REMINDER_30D != 0) AppointmentRecurrence.oneCalendarMonthBefore(occurrence) else null,
                    // 約2週間前
                    if (mask and TodoItem.REMINDER_14D != 0) occurrence - TimeUnit.DAYS.toMillis(14) else null,
                    if (mask and TodoItem.REMINDER_7D != 0) occurrence - TimeUnit.DAYS.toMillis(7) else null,
                    if (mask and TodoItem.REMINDER_5D != 0) occurrence - TimeUnit.DAYS.toMillis(5) else null,
                    if (mask and TodoItem.REMINDER_2D != 0) occurrence - TimeUnit.DAYS.toMillis(2) else null,
                    if (mask and TodoItem.REMINDER_5H != 0) occurrence - TimeUnit.HOURS.toMillis(5) else null,
                    occurrence,
                ).filter { it > System.currentTimeMillis() }.minOrNull()
            } else {
                val nextDay = Calendar.getInstance().apply {
                    // The follow-up is 10:00 on the day after the end date, or after the start
                    // date if no end date is set.
                    timeInMillis = item.appointmentEndDateMillis ?: target
                    add(Calendar.DAY_OF_YEAR, 1)
                    set(Calendar.HOUR_OF_DAY, 10)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                // With an end date, the mask picks reminders counted back from the start date.
                // Without one, fixed reminders 1 day and 3 hours before are used.
                val reminders = if (item.appointmentEndDateMillis != null) {
                    val mask = item.appointmentReminderMask
                    listOfNotNull(
                        if (mask and TodoItem.REMINDER_30D != 0) AppointmentRecurrence.oneCalendarMonthBefore(target) else null,
                        if (mask and TodoItem.REMINDER_14D != 0) target - TimeUnit.DAYS.toMillis(14) else null,
                        if (mask and TodoItem.REMINDER_7D != 0) target - TimeUnit.DAYS.toMillis(7) else null,
                        if (mask and TodoItem.REMINDER_5D != 0) target - TimeUnit.DAYS.toMillis(5) else null,
                        if (mask and TodoItem.REMINDER_2D != 0) target - TimeUnit.DAYS.toMillis(2) else null,
                        if (mask and TodoItem.REMINDER_5H != 0) target - TimeUnit.HOURS.toMillis(5) else null,
                    )
                } else {
                    // Once the 10:00 follow-up has also passed, the result is null and the item
                    // gets no more alarms.
                    listOf(
                        target - TimeUnit.DAYS.toMillis(1),
                        target - TimeUnit.HOURS.toMillis(3)
                    )
                }
                (reminders + nextDay)
                    .filter { it > System.currentTimeMillis() }
                    .minOrNull()
            }
        }

        // These categories never get reminders, so scheduleNext clears their stored time.
        TodoCategory.SHOPPING, TodoCategory.MEMO -> null
    }
}
