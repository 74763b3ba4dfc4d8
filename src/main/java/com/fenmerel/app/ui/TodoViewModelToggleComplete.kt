/*
 * Flips an item's completion, saves it, then adjusts its alarms; habits are always rescheduled and
 * also get a completion record for today.
 */
package com.fenmerel.app.ui

import android.app.Application
import com.fenmerel.app.data.TodoCategory
import com.fenmerel.app.data.TodoItem
import com.fenmerel.app.notification.AlarmScheduler
import com.fenmerel.app.notification.HabitDailyTime

suspend fun TodoViewModel.toggleComplete(item: TodoItem, app: Application) {
    val nowCompleted = !item.isCompleted
    // Today's epoch day is computed once so the saved item and the daily record share the same
    // day.
    val todayEpochDay = HabitDailyTime.epochDayFor(System.currentTimeMillis())
    val updated = item.copy(
        isCompleted = nowCompleted,
        completedAt = if (nowCompleted) System.currentTimeMillis() else null,
        lastCompletedEpochDay = if (item.category == TodoCategory.HABIT && nowCompleted) {
            todayEpochDay
        } else {
            // Un-completing a habit keeps its previous completion day instead of clearing it.
            item.lastCompletedEpochDay
        }
    )
    dao.update(updated)
    if (item.category == TodoCategory.HABIT) {
        AlarmScheduler.cancel(app, item.id)
        AlarmScheduler.scheduleNext(app, updated)
        // Completing stores true for today; un-completing passes null rather than false.
        dao.setCompletionState(
            itemId = item.id,
            epochDay = todayEpochDay,
            state = nowCompleted.takeIf { it },
        )
    } else if (nowCompleted) {
        AlarmScheduler.cancel(app, item.id)
    } else {
        AlarmScheduler.scheduleNext(app, updated)
    }
}
