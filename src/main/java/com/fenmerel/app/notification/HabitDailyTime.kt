package com.fenmerel.app.notification

import java.util.Calendar
import java.util.concurrent.TimeUnit

/** Habit daily notification time + post-miss escalation (daily only). */
object HabitDailyTime {

    /** After base time: 0 / +10 / +30 / +60 minutes. */
    val ESCALATION_CHECKPOINTS_MIN = listOf(0, 10, 30, 60)

    fun baseTimeMillisToday(dailyTimeMinutes: Int, referenceMillis: Long = System.currentTimeMillis()): Long {
        val cal = Calendar.getInstance().apply { timeInMillis = referenceMillis }
        // dailyTimeMinutes counts minutes from local midnight, e.g. 570 → 09:30.
        cal.set(Calendar.HOUR_OF_DAY, dailyTimeMinutes / 60)
        cal.set(Calendar.MINUTE, dailyTimeMinutes % 60)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    fun startOfDayMillis(referenceMillis: Long = System.currentTimeMillis()): Long {
        val cal = Calendar.getInstance().apply { timeInMillis = referenceMillis }
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /**
     * Compares year and day-of-year in the default time zone.
     */
    fun isSameDay(a: Long, b: Long): Boolean {
        val ca = Calendar.getInstance().apply { timeInMillis = a }
        val cb = Calendar.getInstance().apply { timeInMillis = b }
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
            ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Next alarm to schedule for daily habits.
     * - Not done today: next escalation checkpoint after now; once all have passed, base time on the next day.
     * - Done today: base time on the next day.
     */
    fun nextTrigger(dailyTimeMinutes: Int, doneToday: Boolean, now: Long = System.currentTimeMillis()): Long {
        val baseToday = baseTimeMillisToday(dailyTimeMinutes, now)
        // The calendar moves to the next day, so the base time holds across a daylight-saving
        // change, where adding 24 hours would not.
        val baseTomorrow = baseTimeMillisToday(
            dailyTimeMinutes,
            Calendar.getInstance().apply { timeInMillis = now; add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis,
        )
        if (doneToday) {
            return baseTomorrow
        }
        val checkpoints = ESCALATION_CHECKPOINTS_MIN.map { min ->
            baseToday + TimeUnit.MINUTES.toMillis(min.toLong())
        }
        // Checkpoints must be strictly after now. Example: base 09:00, now 09:15 → 09:30; now
        // 10:05 → 09:00 next day.
        return checkpoints.firstOrNull { it > now }
            ?: baseTomorrow
    }

    fun minutesAfterBase(dailyTimeMinutes: Int, now: Long = System.currentTimeMillis()): Int {
        val base = baseTimeMillisToday(dailyTimeMinutes, now)
        // Negative before the base time and truncated toward zero, e.g. 29.9 minutes → 29.
        return TimeUnit.MILLISECONDS.toMinutes(now - base).toInt()
    }

    fun epochDayFor(millis: Long): Long {
        val cal = Calendar.getInstance().apply { timeInMillis = millis }
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // Local midnight divided by 24 hours. The count stays consistent for comparing days in one
        // zone, but east of UTC it is one less than the UTC epoch day.
        return cal.timeInMillis / TimeUnit.DAYS.toMillis(1)
    }
}
