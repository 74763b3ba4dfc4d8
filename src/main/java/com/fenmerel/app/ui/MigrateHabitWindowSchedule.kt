/*
 * Reschedules all active alarms on the IO dispatcher, then sets the migrated flag; if rescheduling
 * throws, the flag stays unset.
 */
package com.fenmerel.app.ui

import android.app.Application
import com.fenmerel.app.notification.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * IO dispatcher で全アラームを再登録し、その後に移行済みフラグを立てる。
 */
suspend fun migrateHabitWindowSchedule(application: Application, model: TodoViewModel) {
    withContext(Dispatchers.IO) { migrateHabitAlarms(application, model) }
    AppSettings.setMigratedHabitWindowSchedule(application)
}
