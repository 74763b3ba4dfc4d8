/*
 * A plain, non-suspending call into SupabaseBackup.autoBackup, which autoBackup wraps in the IO
 * dispatcher.
 */
package com.fenmerel.app.ui

import android.app.Application
import com.fenmerel.app.data.SupabaseBackup

/**
 * 自動バックアップを実行する。IO dispatcher 上から呼ばれる。
 */
fun autoBackupOnIo(application: Application) {
    SupabaseBackup.autoBackup(application)
}
