/*
 * Works out when an appointment next falls, whether it is one-off or repeats monthly or yearly,
 * and whether its countdown belongs in the list now. isVisibleNow goes through effectiveDateMillis
 * to nextOccurrenceOnOrAfter, which builds dates with buildCandidate. daysUntil then compares the
 * result with the window chosen from the reminder mask. All calendars use the default time zone.
 */
package com.fenmerel.app.notification

import com.fenmerel.app.data.TodoCategory
import com.fenmerel.app.data.TodoItem

import java.util.Calendar
import java.util.concurrent.TimeUnit

object AppointmentRecurrence {
    /**
     * Only YEARLY is tested by name, so any other non-null recurrence string repeats monthly.
     */
    const val MONTHLY = "MONTHLY"
    const val YEARLY = "YEARLY"

    /** Occurrence of the same calendar day/time on or after [fromMillis]. */
    fun nextOccurrenceOnOrAfter(anchorMillis: Long, recurrence: String, fromMillis: Long): Long {
        val anchor = Calendar.getInstance().apply { timeInMillis = anchorMillis }
        val month0 = anchor.get(Calendar.MONTH)
        val day = anchor.get(Calendar.DAY_OF_MONTH)
        val hour = anchor.get(Calendar.HOUR_OF_DAY)
        val minute = anchor.get(Calendar.MINUTE)
        val fromCal = Calendar.getInstance().apply { timeInMillis = fromMillis }

        return if (recurrence == YEARLY) {
            var y = fromCal.get(Calendar.YEAR)
            var candidate = buildCandidate(day, hour, minute, y, month0)
            // One step forward is enough, since next year's date is always later. Example: an
            // anchor of 10 March, taken from 20 June 2024, gives 10 March 2024; that has passed,
            // so the result is 10 March 2025.
            if (candidate < fromMillis) {
                candidate = buildCandidate(day, hour, minute, y + 1, month0)
            }
            candidate
        } else {
            var y = fromCal.get(Calendar.YEAR)
            var m = fromCal.get(Calendar.MONTH)
            var candidate = buildCandidate(day, hour, minute, y, m)
            // Uses fromMillis's own month; if that date has passed, it moves one month on,
            // wrapping December (11) to January of the next year. Example: an anchor on day 31,
            // taken from 15 February 2023, gives 28 February 2023.
            if (candidate < fromMillis) {
                m += 1
                if (m > 11) {
                    m = 0
                    y += 1
                }
                candidate = buildCandidate(day, hour, minute, y, m)
            }
            candidate
        }
    }

    private fun buildCandidate(anchorDay: Int, hour: Int, minute: Int, year: Int, month0: Int): Long {
        val cal = Calendar.getInstance().apply {
            clear()
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month0)
            set(Calendar.DAY_OF_MONTH, 1)
            // Setting day 1 fixes the month before its length is read; clamping to that length
            // then stops a day-31 anchor from rolling into the next month.
            val maxDay = getActualMaximum(Calendar.DAY_OF_MONTH)
            set(Calendar.DAY_OF_MONTH, minOf(anchorDay, maxDay))
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return cal.timeInMillis
    }

    fun effectiveDateMillis(item: TodoItem, fromMillis: Long = System.currentTimeMillis()): Long? {
        val anchor = item.appointmentDateMillis ?: return null
        // Returns null when there is no appointment date; a one-off appointment returns its anchor
        // unchanged, even if it has passed.
        val rec = item.appointmentRecurrence ?: return anchor
        return nextOccurrenceOnOrAfter(anchor, rec, fromMillis)
    }

    /**
     * Calendar.add clamps the day to the shorter month, so 31 March becomes the last day of
     * February.
     */
    fun oneCalendarMonthBefore(millis: Long): Long {
        val cal = Calendar.getInstance().apply { timeInMillis = millis }
        cal.add(Calendar.MONTH, -1)
        return cal.timeInMillis
    }

    private fun startOfDay(millis: Long): Long {
        val cal = Calendar.getInstance().apply { timeInMillis = millis }
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /** Whole calendar days from [fromMillis]'s day start to [targetMillis]'s day start. */
    fun daysUntil(targetMillis: Long, fromMillis: Long): Long {
        // Negative when the target day is earlier. Rounded, so a 23- or 25-hour day at a
        // daylight-saving change still counts as one day.
        return Math.round((startOfDay(targetMillis) - startOfDay(fromMillis)).toDouble() / TimeUnit.DAYS.toMillis(1))
    }

    /** How many days ahead an appointment countdown should show before the event. */
    fun visibilityWindowDays(mask: Int): Int = when {
        (mask and TodoItem.REMINDER_30D) != 0 -> 30
        (mask and TodoItem.REMINDER_14D) != 0 -> 14
        (mask and TodoItem.REMINDER_7D) != 0 -> 7
        (mask and TodoItem.REMINDER_5D) != 0 -> 5
        (mask and TodoItem.REMINDER_2D) != 0 -> 2
        else -> 3
    }

    /** True when the appointment countdown should appear in the list right now. */
    fun isVisibleNow(item: TodoItem, fromMillis: Long = System.currentTimeMillis()): Boolean {
        // Non-appointments and one-off appointments are always shown; only recurring ones are
        // hidden until they fall inside their window. Example: with REMINDER_7D set and the next
        // occurrence 10 days away, 10 > 7, so the item is hidden.
        if (item.category != TodoCategory.APPOINTMENT) return true
        if (item.appointmentRecurrence == null) return true
        val effective = effectiveDateMillis(item, fromMillis) ?: return true
        val daysAway = daysUntil(effective, fromMillis)
        return daysAway <= visibilityWindowDays(item.appointmentReminderMask)
    }
}
