/*
 * Picks a nag text and a voice style from the count of consecutive missed days.
 */
package com.fenmerel.app.notification

import android.content.Context

import com.fenmerel.app.R

/**
 * Daily-habit escalation after consecutive missed days.
 * [missedStreak] = number of days in a row the habit was not done (1 = first miss).
 */
object HabitStreakMessages {

    fun messageFor(context: Context, missedStreak: Int, title: String): String? {
        // A streak of zero or less returns null. Streak 1 reads the first list entry and 17 the
        // last; from 18 on, getOrElse gives the give-up text.
        if (missedStreak <= 0) return null
        val resId = DAILY_MESSAGES.getOrElse(missedStreak - 1) { R.string.nag_habit_streak_giveup }
        return context.getString(resId, title)
    }

    /**
     * Style bands are 1–4 gentle, 5–12 nagging, and 13 and up furious; zero and negative streaks
     * also count as gentle.
     */
    fun styleFor(missedStreak: Int): String = when {
        missedStreak <= 4 -> "gentle"
        missedStreak <= 12 -> "nagging"
        else -> "furious"
    }

    /**
     * Order matters: entry i is the text for missed day i + 1.
     */
    private val DAILY_MESSAGES = listOf(
        R.string.nag_habit_streak_d1,
        R.string.nag_habit_streak_d2,
        R.string.nag_habit_streak_d3,
        R.string.nag_habit_streak_d4,
        R.string.nag_habit_streak_d5,
        R.string.nag_habit_streak_d6,
        R.string.nag_habit_streak_d7,
        R.string.nag_habit_streak_d8,
        R.string.nag_habit_streak_d9,
        R.string.nag_habit_streak_d10,
        R.string.nag_habit_streak_d11,
        R.string.nag_habit_streak_d12,
        R.string.nag_habit_streak_d13,
        R.string.nag_habit_streak_d14,
        R.string.nag_habit_streak_d15,
        R.string.nag_habit_streak_d16,
        R.string.nag_habit_streak_d17,
    )
}
