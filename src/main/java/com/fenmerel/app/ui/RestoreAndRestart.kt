/*
 * Restores from a code off the main thread; on success it relaunches the app in a fresh task and
 * exits the process, otherwise it reports by toast.
 */
package com.fenmerel.app.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.fenmerel.app.R
import com.fenmerel.app.data.SupabaseBackup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 復元用コードから復元し、成功したらアプリ全体を再起動する。 */
internal suspend fun restoreAndRestart(context: Context, codeToRestore: String) {
    val success = withContext(Dispatchers.IO) {
        SupabaseBackup.restore(context, codeToRestore)
    }
    if (success) {
        val intent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
        if (intent != null) {
            // makeRestartActivityTask clears the existing task, so the relaunched activity starts
            // as its new root.
            context.startActivity(Intent.makeRestartActivityTask(intent.component))
            // Exit comes after startActivity so that no in-memory state from before the restore
            // survives.
            Runtime.getRuntime().exit(0)
        } else {
            Toast.makeText(
                context,
                context.getString(R.string.restore_manual_restart_needed),
                Toast.LENGTH_LONG
            ).show()
        }
    } else {
        Toast.makeText(
            context,
            context.getString(R.string.restore_failed),
            Toast.LENGTH_LONG
        ).show()
    }
}
