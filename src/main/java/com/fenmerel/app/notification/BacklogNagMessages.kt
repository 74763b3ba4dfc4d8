/*
 * Picks the overdue-backlog nag text for the days elapsed since due, and the day on which the next
 * nag falls.
 */
package com.fenmerel.app.notification

import android.content.Context

import com.fenmerel.app.R

/** Overdue backlog escalation messages keyed by elapsed days since due. */
object BacklogNagMessages {

    /** Milestone days after due: 3 → 8 → 16 → 25 → 31 → 46 → 54 → 60 → 70 → 80 … */
    private val milestones = listOf(3, 8, 16, 25, 31, 46, 54, 60)

    /**
     * Uses the listed milestones first, then every 10 days from 60: elapsed 5 gives 8, elapsed 60
     * gives 70, and elapsed 75 gives 80.
     */
    fun nextMilestoneDay(elapsedDays: Int): Int {
        milestones.firstOrNull { it > elapsedDays }?.let { return it }
        var next = 60
        while (next <= elapsedDays) next += 10
        return next
    }

    fun messageFor(context: Context, elapsedDays: Int, title: String): String {
        // Each band ends on a milestone, so the text changes once that milestone passes. Zero or
        // negative days get the 3-day text, and anything past 60 gets the give-up text.
        val resId = when {
            elapsedDays <= 3 -> R.string.nag_backlog_3d
            elapsedDays <= 8 -> R.string.nag_backlog_8d
            elapsedDays <= 16 -> R.string.nag_backlog_16d
            elapsedDays <= 25 -> R.string.nag_backlog_25d
            elapsedDays <= 31 -> R.string.nag_backlog_31d
            elapsedDays <= 46 -> R.string.nag_backlog_46d
            elapsedDays <= 54 -> R.string.nag_backlog_54d
            elapsedDays <= 60 -> R.string.nag_backlog_60d
            else -> R.string.nag_backlog_giveup
        }
        return context.getString(resId, title)
    }
}
