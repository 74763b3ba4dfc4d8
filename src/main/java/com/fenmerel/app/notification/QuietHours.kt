/*
 * Tests whether a time falls in the user's quiet window and moves or picks times outside it. The
 * window's start and end are minutes from midnight, reread from settings on every call. Start is
 * inclusive and end exclusive. Start after end wraps past midnight, and equal values mean no quiet
 * time.
 */
package com.fenmerel.app.notification

import android.content.Context

import java.util.Calendar

import kotlin.random.Random

/** 사용자 설정 수면 방해 금지 시간에 해당하는지를 계산합니다. */
object QuietHours {

    /**
     * With start 1320 (22:00) and end 420 (07:00), minute 1380 is quiet, while 420 and 600 are
     * not.
     */
    private fun isWithinQuiet(minuteOfDay: Int, startMin: Int, endMin: Int): Boolean {
        if (startMin == endMin) return false
        return if (startMin < endMin) minuteOfDay in startMin until endMin
               else minuteOfDay >= startMin || minuteOfDay < endMin
    }

    /** 해당 시각이 조용한 시간대인지 판정합니다. 자정을 넘기는 구간도 처리합니다. */
    fun isQuietAt(context: Context, millis: Long): Boolean {
        val cal = Calendar.getInstance().apply { timeInMillis = millis }
        // Seconds are dropped and the device's default time zone applies.
        val minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        return isWithinQuiet(minuteOfDay, AppSettings.quietStartMinutes(context), AppSettings.quietEndMinutes(context))
    }

    /** 분 단위(00:00 기준 분)로 받은 시각이 조용한 시간대인지 판정합니다. */
    fun isQuietMinute(context: Context, minuteOfDay: Int): Boolean =
        isWithinQuiet(minuteOfDay, AppSettings.quietStartMinutes(context), AppSettings.quietEndMinutes(context))

    /** 알림/예약 후보 시각이 조용한 시간대에 들어가면 해제 시각으로 밀어냅니다. */
    fun pushOutsideQuietHours(context: Context, candidate: Long): Long {
        val startMinutes = AppSettings.quietStartMinutes(context)
        val endMinutes = AppSettings.quietEndMinutes(context)
        val cal = Calendar.getInstance().apply { timeInMillis = candidate }
        val minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        // Same test as isWithinQuiet, with the settings already loaded for the release step.
        val inQuiet = if (startMinutes == endMinutes) false
                      else if (startMinutes < endMinutes) minuteOfDay in startMinutes until endMinutes
                      else minuteOfDay >= startMinutes || minuteOfDay < endMinutes
        if (!inQuiet) return candidate

        // Release is the end time on the candidate's date. A candidate at 02:00 with end 07:00
        // moves to 07:00 that day. One at 23:30 gives an earlier 07:00, so a day is added.
        val release = Calendar.getInstance().apply {
            timeInMillis = candidate
            set(Calendar.HOUR_OF_DAY, endMinutes / 60)
            set(Calendar.MINUTE, endMinutes % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (release.timeInMillis <= candidate) release.add(Calendar.DAY_OF_YEAR, 1)
        return release.timeInMillis
    }

    /** 조용한 시간대를 제외한 날짜 안의 임의 시각을 돌려줍니다. */
    fun randomAllowedTimeOnDay(context: Context, dayMillis: Long): Long {
        val startMinutes = AppSettings.quietStartMinutes(context)
        val endMinutes = AppSettings.quietEndMinutes(context)
        // Counts minutes outside the window. Start 1320 and end 420 leave 900, and start 60 and
        // end 300 leave 1200.
        val allowedMinutes = when {
            startMinutes == endMinutes -> 1_440
            startMinutes > endMinutes -> startMinutes - endMinutes
            else -> 1_440 - (endMinutes - startMinutes)
        }
        // Offsets count forward from the window's end, wrapping at 1440. Offset 899 with end 420
        // gives 1319 (21:59), the last allowed minute.
        val minuteOfDay = (0 until allowedMinutes).random(Random.Default).let { selected ->
            (endMinutes + selected) % 1_440
        }
        // The chosen minute is placed on dayMillis's own date, so minutes past midnight land early
        // that day, not the next.
        return Calendar.getInstance().apply {
            timeInMillis = dayMillis
            set(Calendar.HOUR_OF_DAY, minuteOfDay / 60)
            set(Calendar.MINUTE, minuteOfDay % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }
}
