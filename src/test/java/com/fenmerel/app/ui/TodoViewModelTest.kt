package com.fenmerel.app.ui

import android.app.AlarmManager
import com.fenmerel.app.AppRule
import com.fenmerel.app.data.AppDatabase
import com.fenmerel.app.data.TodoCategory
import com.fenmerel.app.data.TodoItem
import com.fenmerel.app.notification.HabitDailyTime
import com.fenmerel.app.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TodoViewModelTest {
    @get:Rule val appRule = AppRule()
    private val dao get() = AppDatabase.getInstance(appRule.app).todoDao()
    /**
     * Returns null once the row is gone, which the delete check relies on.
     */
    private fun item(id: Long) = runBlocking { dao.getById(id) }

    @Test
    fun togglingAHabitLogsTodayAndReArmsItsAlarm() {
        val vm = TodoViewModel(appRule.app)
        // addItem suspends and returns the new id. 7 * 60 = 420 minutes sets the habit's daily
        // time to 07:00.
        val id = runBlocking { vm.addItem("Stretch", TodoCategory.HABIT, dailyTimeMinutes = 7 * 60)!! }
        val alarms = shadowOf(appRule.app.getSystemService(AlarmManager::class.java))
        // Clears the alarms armed when the habit was added, so any alarm found later was armed by
        // the toggle.
        alarms.scheduledAlarms.clear()

        vm.toggleComplete(item(id)!!)
        waitUntil { item(id)!!.isCompleted }
        val today = HabitDailyTime.epochDayFor(System.currentTimeMillis())
        // The log must hold exactly one entry: today mapped to completed.
        waitUntil { runBlocking { vm.completionStatesFor(id) } == mapOf(today to true) }
        assertEquals(today, item(id)!!.lastCompletedEpochDay)
        // Done for today: the next ring is tomorrow's, and it is armed.
        waitUntil { alarms.scheduledAlarms.isNotEmpty() }
        // The bound is today's start plus 86,399,999 ms. Being strictly above it means the next
        // trigger is at or after tomorrow's start.
        assertTrue(item(id)!!.nextTriggerAtMillis!! > HabitDailyTime.startOfDayMillis() + 24 * 3600_000L - 1)

        // Unticking removes today's log row again.
        vm.toggleComplete(item(id)!!)
        waitUntil { !item(id)!!.isCompleted }
        // The log entry is removed, not flipped to false.
        waitUntil { runBlocking { vm.completionStatesFor(id) }.isEmpty() }
    }

    @Test
    fun storeCompletesWithItsLastItemAndDeletesWithItsItems() {
        val vm = TodoViewModel(appRule.app)
        val store = runBlocking { dao.insert(TodoItem(title = "Market", category = TodoCategory.SHOPPING)) }
        // The empty entry between the commas adds nothing, so "milk, , eggs" yields two children.
        vm.addShoppingItems(store, "milk, , eggs")
        waitUntil { runBlocking { dao.getChildrenOnce(store) }.size == 2 }
        // Sorted by title the children are eggs then milk, so index 1 is milk and index 0 is eggs.
        val (milk, eggs) = runBlocking { dao.getChildrenOnce(store) }.sortedBy { it.title }.let { it[1] to it[0] }

        vm.toggleComplete(milk)
        waitUntil { item(milk.id)!!.isCompleted }
        // With one of two items ticked, the store stays open.
        assertFalse(item(store)!!.isCompleted)
        vm.toggleComplete(eggs)
        waitUntil { item(store)!!.isCompleted }

        // Adding to a completed store opens it again.
        vm.addShoppingItems(store, "bread")
        waitUntil { !item(store)!!.isCompleted }

        vm.deleteItem(item(store)!!)
        waitUntil { item(store) == null }
        // Deleting the store also removes its children.
        assertTrue(runBlocking { dao.getChildrenOnce(store) }.isEmpty())
    }
}
