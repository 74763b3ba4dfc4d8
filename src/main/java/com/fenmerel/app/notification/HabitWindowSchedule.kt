/*
 * Picks a random reminder time for habit tasks inside a morning (09:00–12:00) or afternoon
 * (14:00–18:00) window, kept as minutes of the day and turned into epoch milliseconds with the
 * default Calendar. nextTrigger walks the windows in order, day by day, and uses the first one
 * that has not yet started.
 */
package com.fenmerel.app.notification

import java.util.Calendar
import kotlin.random.Random

/**
 * 習慣タスクの通報タイミング枠。リマインダーは
 * 朝（9-12時）か午後（14-18時）のどちらかの枠内のランダムな時刻に置く。
 */
object HabitWindowSchedule {

    private const val MORNING_START = 9 * 60
    private const val MORNING_END = 12 * 60
    private const val AFTERNOON_START = 14 * 60
    private const val AFTERNOON_END = 18 * 60

    private val WINDOWS = listOf(
        MORNING_START to MORNING_END,
        AFTERNOON_START to AFTERNOON_END,
    )

    /** 開始時刻が [now] 以降の最初の枠の中からランダムな時刻を返す。今日の枠がもう始まっていたら明日以降の枠を見る */
    fun nextTrigger(now: Long = System.currentTimeMillis()): Long {
        var dayOffset = 0
        while (true) {
            for ((start, end) in WINDOWS) {
                val windowStart = atMinuteOfDay(now, dayOffset, start)
                // A window already under way is skipped: at 10:00 the morning start fails this
                // test, so the time falls between 14:00 and 18:00; at 19:00 it moves to tomorrow
                // morning.
                if (windowStart >= now) {
                    val windowEnd = atMinuteOfDay(now, dayOffset, end)
                    return (0L until windowEnd - windowStart).random(Random.Default) + windowStart
                }
            }
            dayOffset++
        }
    }

    private fun atMinuteOfDay(reference: Long, dayOffset: Int, minuteOfDay: Int): Long =
        Calendar.getInstance().apply {
            timeInMillis = reference
            add(Calendar.DAY_OF_YEAR, dayOffset)
            set(Calendar.HOUR_OF_DAY, minuteOfDay / 60)
            set(Calendar.MINUTE, minuteOfDay % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
}
