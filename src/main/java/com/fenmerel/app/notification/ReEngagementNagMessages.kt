/*
 * Supplies the milestone schedule used by the re-engagement worker and picks a random localized
 * message for a milestone. The message group moves from early to mid to late as the milestone
 * grows.
 */
package com.fenmerel.app.notification

import android.content.Context
import com.fenmerel.app.R

/**
 * 오래 활동이 없을 때 보내는 '재참여 넛지' 멘트.
 * 반환점에 따라 초기/중기/후기 멘트 묶음에서 하나를 고른다.
 */
object ReEngagementNagMessages {
    private val milestones = listOf(2, 6, 9, 14, 21, 26, 34, 49, 59)

    /** [elapsedDays]보다 큰 다음 반환점. 59일 이후로는 10일 간격으로 이어진다. */
    fun nextMilestoneDay(elapsedDays: Int): Int = milestones.firstOrNull { it > elapsedDays } ?: run {
        // Counts 59, 69, 79 and so on, and returns the first value above elapsedDays, so
        // nextMilestoneDay(70) is 79.
        generateSequence(59) { it + 10 }.first { it > elapsedDays }
    }
    private val EARLY =
        listOf(
            R.string.nag_reengage_early_1,
            R.string.nag_reengage_early_2,
            R.string.nag_reengage_early_3,
            R.string.nag_reengage_early_4,
        )
    private val MID =
        listOf(
            R.string.nag_reengage_mid_1,
            R.string.nag_reengage_mid_2,
            R.string.nag_reengage_mid_3,
            R.string.nag_reengage_mid_4,
        )
    private val LATE =
        listOf(
            R.string.nag_reengage_late_1,
            R.string.nag_reengage_late_2,
            R.string.nag_reengage_late_3,
            R.string.nag_reengage_late_4,
        )

    fun randomMessageFor(
        context: Context,
        milestoneDay: Int,
    ): String {
        val pool =
            when {
                // Milestones 2, 6 and 9 use EARLY, 14, 21 and 26 use MID, and 34 onward use LATE.
                milestoneDay <= 9 -> EARLY
                milestoneDay <= 26 -> MID
                else -> LATE
            }
        return context.getString(pool.random())
    }
}
