/*
 * Runs the automatic backup on the IO dispatcher, suspending the caller until it finishes.
 */
package com.fenmerel.app.ui

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 自動バックアップを IO dispatcher に逃がして実行する。
 */
suspend fun autoBackup(application: Application) {
    withContext(Dispatchers.IO) { autoBackupOnIo(application) }
}
