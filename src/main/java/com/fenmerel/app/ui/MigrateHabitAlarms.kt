/*
 * Walks the active items from the DAO once, cancelling each alarm by item id before scheduling the
 * next one.
 */
package com.fenmerel.app.ui

import android.app.Application
import com.fenmerel.app.notification.AlarmScheduler

/**
 * 既存のアラームを全部キャンセルし、現行スケジュールで再登録する。
 */
suspend fun migrateHabitAlarms(application: Application, model: TodoViewModel) {
    val activeItems = model.dao.getAllActive()
    activeItems.forEach {
        AlarmScheduler.cancel(application, it.id)
        AlarmScheduler.scheduleNext(application, it)
    }
}
