/*
 * Covers the reminder paths under Robolectric: NagReceiver posting a backlog nag and arming the
 * next alarm, PlayVoiceReceiver playing and clearing a cached voice, backlog milestones across
 * daylight saving, quiet hours, re-arming after boot, and the re-engagement worker. Tests reach
 * the app by broadcasts or a worker builder and read the results back through each row's
 * nextTriggerAtMillis and the shadow NotificationManager. Before each test the notification
 * permission is granted and quiet hours start and end at 0, so the window is empty.
 */
package com.fenmerel.app.notification

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import androidx.work.testing.TestListenableWorkerBuilder
import com.fenmerel.app.AppRule
import com.fenmerel.app.R
import com.fenmerel.app.data.AppDatabase
import com.fenmerel.app.data.TodoCategory
import com.fenmerel.app.data.TodoItem
import com.fenmerel.app.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    @get:Rule val appRule = AppRule()
    private val app get() = appRule.app
    private val dao get() = AppDatabase.getInstance(app).todoDao()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Re-reads the row on each call, blocking, so the checks see what the receivers wrote.
     */
    private fun item(id: Long) = runBlocking { dao.getById(id)!! }

    @Before
    fun noQuietHoursAndNotificationsAllowed() {
        // Without this grant no nag notification would be posted on Android 13 and above.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppSettings.setQuietStartMinutes(app, 0)
        AppSettings.setQuietEndMinutes(app, 0)
    }

    /**
     * Broadcasts run on the main looper, so callers use waitUntil to idle it until the receiver's
     * work has landed.
     */
    private fun nag(id: Long) = app.sendBroadcast(Intent(app, NagReceiver::class.java).putExtra(AlarmScheduler.EXTRA_ITEM_ID, id))

    @Test
    fun alarmPostsTheNagArmsTheNextOneAndListenPlaysAndClears() {
        val id = runBlocking { dao.insert(TodoItem(title = "Taxes", category = TodoCategory.BACKLOG)) }
        nag(id)
        // A next trigger being set marks the receiver as finished, so the notification can be read
        // after it.
        waitUntil { item(id).nextTriggerAtMillis != null }
        // The notification is posted under the item id cast to Int.
        val text = shadowOf(notifications.getNotification(id.toInt())).bigText.toString()
        assertTrue(text, text.startsWith(app.getString(R.string.nag_backlog_3d, "Taxes")))
        // No voice was prepared, so the nag says so.
        assertTrue(text.endsWith(app.getString(R.string.voice_not_ready_notice)))
        // The next backlog nag comes on the third day.
        assertTrue(item(id).nextTriggerAtMillis!! >= System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2))

        // The file holds no real audio; the test only checks that the receiver consumes the file
        // and clears its notification.
        val voice = VoiceCache.fileFor(app, id).apply { writeText("voice") }
        app.sendBroadcast(Intent(app, PlayVoiceReceiver::class.java).putExtra("item_id", id))
        waitUntil { !voice.exists() }
        assertEquals(null, notifications.getNotification(id.toInt()))
    }

    @Test
    fun backlogMilestoneKeepsItsCalendarDayAcrossDaylightSaving() {
        val zone = TimeZone.getDefault()
        // Today is taken in UTC so the daylight-saving window starts from a fixed date.
        val today = LocalDate.now(ZoneOffset.UTC)
        // Daylight saving began three days ago (a 23-hour day), or ended then (a 25-hour day).
        val changes = listOf(today.minusDays(3) to today.plusDays(60), today.minusDays(100) to today.minusDays(3))
        try {
            for ((start, end) in changes) {
                // SimpleTimeZone takes months from 0, hence the −1. A day-of-week of 0 selects
                // that exact day of the month, and 7,200,000 ms puts each change at 02:00. The
                // first pair makes a 23-hour day three days ago; the second, a 25-hour day.
                TimeZone.setDefault(SimpleTimeZone(0, "Shift", start.monthValue - 1, start.dayOfMonth, 0, 7_200_000,
                    end.monthValue - 1, end.dayOfMonth, 0, 7_200_000))
                // Moves by local calendar days and then sets the hour to 10, so each value lands
                // at 10 o'clock on its day whatever the zone's shifts.
                fun daysAgoAt10(days: Int) = Calendar.getInstance().apply {
                    add(Calendar.DAY_OF_YEAR, -days)
                    set(Calendar.HOUR_OF_DAY, 10)
                }.timeInMillis
                // Created eight calendar days ago: the nag of day 8 is due, so the next comes on day 16.
                val created = daysAgoAt10(8)
                val id = runBlocking { dao.insert(TodoItem(title = "Taxes", category = TodoCategory.BACKLOG, createdAt = created)) }
                runBlocking { AlarmScheduler.scheduleNext(app, item(id)) }
                // daysAgoAt10(8 − 16) is eight days ahead; isSameDay compares only the calendar
                // day, so the check holds across the 23- or 25-hour day.
                assertTrue(HabitDailyTime.isSameDay(item(id).nextTriggerAtMillis!!, daysAgoAt10(8 - 16)))
                // The row is removed so the second zone starts without the first item.
                runBlocking { dao.delete(item(id)) }
            }
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun listeningToASecondVoiceStopsTheFirst() {
        val players = mutableListOf<MediaPlayer>()
        // Every created player is recorded in creation order for the state check at the end.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        for (title in listOf("Taxes", "Bike")) {
            val id = runBlocking { dao.insert(TodoItem(title = title, category = TodoCategory.BACKLOG)) }
            val voice = VoiceCache.fileFor(app, id).apply { writeText(title) }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.absolutePath), ShadowMediaPlayer.MediaInfo(60_000, 0))
            app.sendBroadcast(Intent(app, PlayVoiceReceiver::class.java).putExtra("item_id", id))
            // The receiver deletes the voice file once it is playing, which is the signal to send
            // the second voice.
            waitUntil { !voice.exists() }
        }
        // The first player must have ended and the second must still be playing.
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.STARTED), players.map { shadowOf(it).state })
    }

    @Test
    fun quietHoursHoldTheNagUntilTheyEnd() {
        val now = Calendar.getInstance()
        // The current local time in minutes since midnight.
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        AppSettings.setQuietStartMinutes(app, minute)
        // The quiet window runs one hour from now and wraps past midnight: at 23:30, 1410 gives an
        // end of (1410 + 60) % 1440 = 30.
        AppSettings.setQuietEndMinutes(app, (minute + 60) % (24 * 60))
        val id = runBlocking { dao.insert(TodoItem(title = "Taxes", category = TodoCategory.BACKLOG)) }
        nag(id)
        waitUntil { item(id).nextTriggerAtMillis != null }
        assertTrue(notifications.allNotifications.isEmpty())
        // The held nag is re-armed past the quiet end; 55 minutes rather than 60 leaves room for
        // time spent in the test.
        assertTrue(item(id).nextTriggerAtMillis!! > System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(55))
    }

    @Test
    fun rebootReArmsOpenItems() {
        val open = runBlocking { dao.insert(TodoItem(title = "Run", category = TodoCategory.HABIT, dailyTimeMinutes = 9 * 60)) }
        val done = runBlocking { dao.insert(TodoItem(title = "Old", category = TodoCategory.BACKLOG, isCompleted = true)) }
        // The boot broadcast must arm the open habit and leave the completed backlog item without
        // a trigger.
        app.sendBroadcast(Intent(app, BootReceiver::class.java).setAction(Intent.ACTION_BOOT_COMPLETED))
        waitUntil { item(open).nextTriggerAtMillis != null }
        assertEquals(null, item(done).nextTriggerAtMillis)
    }

    @Test
    fun comeBackNudgeOncePerMilestone() = runBlocking {
        // A memo created ten days ago gives the re-engagement worker an item to nudge about; the
        // milestone it records for that age is 9.
        dao.insert(TodoItem(title = "Old", category = TodoCategory.MEMO, createdAt = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10)))
        // A new worker is built for each run, so the second run shows state kept in AppSettings,
        // not in the worker.
        val worker = { TestListenableWorkerBuilder<ReEngagementCheckWorker>(app).build() }
        worker().doWork()
        assertEquals(app.getString(R.string.reengage_notif_title), shadowOf(notifications.allNotifications.single()).contentTitle)
        assertEquals(9, AppSettings.reengagementLastMilestone(app))
        // After the shown notices are cleared, a second run at the same milestone must post
        // nothing.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        worker().doWork()
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
