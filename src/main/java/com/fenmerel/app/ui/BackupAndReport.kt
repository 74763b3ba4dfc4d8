/*
 * Backs up data to the given URI off the main thread, then reports success or failure to the user
 * with a long toast.
 */
package com.fenmerel.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.fenmerel.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** バックアップを実行しトーストで結果を通知する */
internal suspend fun backupAndReport(context: Context, uri: Uri) {
    val success = withContext(Dispatchers.IO) {
        backupDataFile(context, uri)
    }
    // This runs on the caller's dispatcher only after the IO work has returned its result.
    Toast.makeText(
        context,
        if (success) context.getString(R.string.backup_done)
        else context.getString(R.string.backup_failed),
        Toast.LENGTH_LONG
    ).show()
}
