/*
 * Edits an existing item's title and scheduling fields and saves it. Its alarm is then replaced,
 * with save, cancel and reschedule run in that order inside one coroutine.
 */
package com.fenmerel.app.ui

import android.app.Application

import androidx.lifecycle.viewModelScope

import com.fenmerel.app.data.TodoItem
import com.fenmerel.app.notification.AlarmScheduler

import kotlinx.coroutines.launch

/** 既存アイテムのタイトル/日程を編集して再スケジュール。 */
fun TodoViewModel.updateItem(
    title: String,
    item: TodoItem,
    intervalMinutes: Int?,
    dailyTimeMinutes: Int?,
    appointmentDateMillis: Long?,
    appointmentEndDateMillis: Long?,
    persona: String?,
    appointmentReminderMask: Int,
    appointmentRecurrence: String?,
    app: Application
) {
    viewModelScope.launch {
        // The title is trimmed, and every other listed field takes the argument as given, so
        // passing null clears that field.
        val updated = item.copy(
            title = title.trim(),
            intervalMinutes = intervalMinutes,
            dailyTimeMinutes = dailyTimeMinutes,
            appointmentDateMillis = appointmentDateMillis,
            appointmentEndDateMillis = appointmentEndDateMillis,
            persona = persona,
            appointmentReminderMask = appointmentReminderMask,
            appointmentRecurrence = appointmentRecurrence
        )
        dao.update(updated)
        // Cancels by the unchanged id first, then schedules from the saved copy so the next alarm
        // uses the edited timing fields.
        AlarmScheduler.cancel(app, item.id)
        AlarmScheduler.scheduleNext(app, updated)
    }
}
