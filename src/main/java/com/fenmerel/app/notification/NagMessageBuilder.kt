package com.fenmerel.app.notification

import android.content.Context
import com.fenmerel.app.R
import com.fenmerel.app.data.TodoCategory
import com.fenmerel.app.data.TodoItem
import java.util.concurrent.TimeUnit

/**
 * カテゴリ別のしつこい通知を組み立てる。
 * - 習慣: 途切れた日数に応じて段階的に厳しくなる。
 * - 後でやる: 放置日数→重要度。詳細は BacklogNagMessages
 * - 買い物/メモ: 通知文を作らない
 */
object NagMessageBuilder {

    /**
     * 何日「まったく記録されていなかったか」。記録がなければ作成日から数える。
     * 記録がある日なら 0（その日のぶんは済んでいる）を返す。
     */
    private fun missedStreak(item: TodoItem): Int {
        val today = HabitDailyTime.epochDayFor(System.currentTimeMillis())
        val reference = item.lastCompletedEpochDay ?: HabitDailyTime.epochDayFor(item.createdAt)
        // Subtracting one makes a completion yesterday count as no miss: last completed on day 100
        // with today on day 103 gives 2, and days 102 or 103 give 0 after the floor.
        return (today - reference - 1).coerceAtLeast(0).toInt()
    }

    /** nullなら通知しない */
    fun messageFor(context: Context, item: TodoItem): String? {
        return when (item.category) {
            TodoCategory.HABIT -> {
                // The streak text is tried even when the streak is 0, while styleFor only asks for
                // a streak style when it is above 0.
                val missed = missedStreak(item)
                // 途切れ用の文がなければ、時刻指定ありなら経過時間に応じた文、なしなら汎用の催促
                HabitStreakMessages.messageFor(context, missed, item.title)
                    ?: item.dailyTimeMinutes?.let {
                        HabitEscalationMessages.messageFor(
                            context,
                            HabitDailyTime.minutesAfterBase(it),
                            item.title,
                        )
                    }
                    ?: context.getString(R.string.nag_habit_now, item.title)
            }
            TodoCategory.BACKLOG -> {
                // The arguments here are now and then the creation time, the reverse of the
                // appointment calls, which pass the target first.
                val daysSinceCreated = AppointmentRecurrence.daysUntil(System.currentTimeMillis(), item.createdAt)
                    .toInt()
                BacklogNagMessages.messageFor(context, daysSinceCreated, item.title)
            }
            TodoCategory.APPOINTMENT -> appointmentMessageFor(context, item)
            TodoCategory.SHOPPING, TodoCategory.MEMO -> null
        }
    }

    private fun appointmentMessageFor(context: Context, item: TodoItem): String? {
        val date = item.appointmentDateMillis ?: return null
        val now = System.currentTimeMillis()
        val recurrence = item.appointmentRecurrence
        if (recurrence != null) {
            // Repeating appointments only look at the next occurrence, so the 3-hour and follow-up
            // texts below never apply to them.
            val next = AppointmentRecurrence.nextOccurrenceOnOrAfter(date, recurrence, now)
            val daysUntil = AppointmentRecurrence.daysUntil(next, now)
            return if (daysUntil <= 0L) {
                context.getString(R.string.nag_appointment_recurring_today, item.title)
            } else {
                context.getString(R.string.nag_appointment_recurring_days_before, daysUntil.toInt(), item.title)
            }
        }
        return when {
            // More than three hours ahead gives day-based text: 0 days reuses the recurring
            // "today" string, 1 day gives the tomorrow text, and more gives the days-before text.
            now < date - TimeUnit.HOURS.toMillis(3) -> {
                val daysUntil = AppointmentRecurrence.daysUntil(date, now)
                when {
                    daysUntil <= 0L -> context.getString(R.string.nag_appointment_recurring_today, item.title)
                    daysUntil <= 1L -> context.getString(R.string.nag_appointment_tomorrow, item.title)
                    else -> context.getString(R.string.nag_appointment_days_before, daysUntil.toInt(), item.title)
                }
            }
            // This runs from exactly three hours before up to the appointment time, after which
            // the follow-up text is used.
            now < date -> context.getString(R.string.nag_appointment_3h, item.title)
            else -> context.getString(R.string.nag_appointment_followup, item.title)
        }
    }

    /** 音声を乗せるカテゴリかどうか（習慣と後でやるだけ） */
    fun isVoiceEligible(category: TodoCategory): Boolean =
        category == TodoCategory.HABIT || category == TodoCategory.BACKLOG

    fun styleFor(item: TodoItem): String =
        when (item.category) {
            TodoCategory.HABIT -> {
                val missed = missedStreak(item)
                if (missed > 0) {
                    HabitStreakMessages.styleFor(missed)
                } else {
                    item.dailyTimeMinutes
                        ?.let { HabitEscalationMessages.styleFor(HabitDailyTime.minutesAfterBase(it)) }
                        ?: "gentle"
                }
            }
            // Up to 7 days is gentle, 8 to 30 is nagging and above 30 is furious, so 10 days gives
            // nagging.
            TodoCategory.BACKLOG ->
                AppointmentRecurrence.daysUntil(System.currentTimeMillis(), item.createdAt)
                    .toInt()
                    .let { if (it <= 7) "gentle" else if (it <= 30) "nagging" else "furious" }
            else -> "nagging"
        }
}
