/*
 * Checks that every nag text the app builds has all its format arguments filled and contains the
 * item's title, across habit streak, habit escalation, backlog, re-engagement and appointment
 * messages. assertFilled fails on a null text, on any leftover placeholder such as %s, %1$s or
 * %2$d, and on any expected part that is missing.
 */
package com.fenmerel.app.notification

import com.fenmerel.app.AppRule
import com.fenmerel.app.R
import com.fenmerel.app.data.TodoCategory
import com.fenmerel.app.data.TodoItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NagTextsTest {
    @get:Rule val appRule = AppRule()
    private val day = TimeUnit.DAYS.toMillis(1)

    private fun assertFilled(text: String?, vararg parts: String) {
        text!!
        // Matches a percent sign, optional digits, an optional dollar sign, then s or d, which
        // covers plain and positional string and number placeholders.
        assertFalse(text, Regex("%\\d*\\$?[sd]").containsMatchIn(text))
        parts.forEach { assertTrue("$text lacks $it", it in text) }
    }

    @Test
    fun everyNagTextTakesItsArguments() {
        val app = appRule.app
        (1..18).map { HabitStreakMessages.messageFor(app, it, "Floss") }.forEach { assertFilled(it, "Floss") }
        assertEquals(18, (1..18).map { HabitStreakMessages.messageFor(app, it, "Floss") }.toSet().size - 0)
        assertNull(HabitStreakMessages.messageFor(app, 0, "Floss"))
        // The four escalation steps 0, 10, 30 and 60 are each checked.
        listOf(0, 10, 30, 60).forEach { assertFilled(HabitEscalationMessages.messageFor(app, it, "Floss"), "Floss") }
        (0..70).map { BacklogNagMessages.messageFor(app, it, "Taxes") }.distinct()
            .also { assertEquals(9, it.size) }.forEach { assertFilled(it, "Taxes") }
        // Twelve calls rotate through 2, 14 and 34 days, four each, sampling the random choice
        // several times per value.
        repeat(12) { assertFilled(ReEngagementNagMessages.randomMessageFor(app, listOf(2, 14, 34)[it % 3])) }

        val now = System.currentTimeMillis()
        fun appointment(at: Long, recurrence: String? = null) = NagMessageBuilder.messageFor(app,
            TodoItem(title = "Dentist", category = TodoCategory.APPOINTMENT, appointmentDateMillis = at, appointmentRecurrence = recurrence))
        // Five days ahead, the text must show the number 5 as well as the title.
        assertFilled(appointment(now + 5 * day), "5", "Dentist")
        assertFilled(appointment(now + day), "Dentist")
        // A zone where it is 06:00 now, so four hours on is still today.
        val utcMinute = TimeUnit.MILLISECONDS.toMinutes(now) % (24 * 60)
        // Picks an offset within ±12 hours that makes local time 06:00. For example, at 600
        // minutes UTC (10:00): 360 − 600 + 720 = 480, floorMod gives 480, minus 720 is −240, so
        // UTC−4, where it is 06:00.
        val offsetMinutes = Math.floorMod(6 * 60 - utcMinute + 12 * 60, 24L * 60) - 12 * 60
        val zone = TimeZone.getDefault()
        // The default zone is process-wide, so it is restored in finally to keep later tests
        // unaffected.
        TimeZone.setDefault(SimpleTimeZone(TimeUnit.MINUTES.toMillis(offsetMinutes).toInt(), "Six"))
        try {
            assertEquals(app.getString(R.string.nag_appointment_recurring_today, "Dentist"),
                appointment(now + TimeUnit.HOURS.toMillis(4)))
        } finally {
            TimeZone.setDefault(zone)
        }
        assertFilled(appointment(now + TimeUnit.HOURS.toMillis(1)), "Dentist")
        assertFilled(appointment(now - day), "Dentist")
        // A yearly date first set 350 days back falls again about 15 days ahead.
        assertFilled(appointment(now - 360 * day + 10 * day, AppointmentRecurrence.YEARLY), "Dentist")
        assertFilled(appointment(now - 365 * day, AppointmentRecurrence.MONTHLY), "Dentist")
        // A shopping item gets no nag text at all.
        assertNull(NagMessageBuilder.messageFor(app, TodoItem(title = "Milk", category = TodoCategory.SHOPPING)))
    }
}
