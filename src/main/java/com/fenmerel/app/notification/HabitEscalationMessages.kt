/*
 * Maps the minutes past a habit's daily base time to a nag text and a voice style.
 */
package com.fenmerel.app.notification

import android.content.Context

import com.fenmerel.app.R

/** Habit escalation messages keyed by minutes after base daily time. */
object HabitEscalationMessages {

    fun messageFor(context: Context, minutesAfter: Int, title: String): String {
        val resId = when {
            minutesAfter <= 0 -> R.string.nag_habit_now
            minutesAfter <= 10 -> R.string.nag_habit_10m
            minutesAfter <= 30 -> R.string.nag_habit_30m
            else -> R.string.nag_habit_furious
        }
        return context.getString(resId, title)
    }

    /**
     * Coarser than messageFor: the 10- and 30-minute texts share the nagging style, and only times
     * later than 30 minutes are furious.
     */
    fun styleFor(minutesAfter: Int): String = when {
        minutesAfter <= 0 -> "gentle"
        minutesAfter <= 30 -> "nagging"
        else -> "furious"
    }
}
