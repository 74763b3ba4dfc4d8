/*
 * Restores data from a file URI on the IO dispatcher; on success it restarts the app in a new task
 * and ends the process, otherwise it shows a toast.
 */
package com.fenmerel.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.fenmerel.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** ファイルから復元し、成功したらアプリ全体を再起動する。 */
internal suspend fun restoreDataAndRestart(context: Context, uri: Uri) {
    val success = withContext(Dispatchers.IO) {
        restoreDataFile(context, uri)
    }
    if (success) {
        val intent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
        // A null launch intent leaves no launcher activity to restart into, so the else branch
        // asks the user to restart manually.
        if (intent != null) {
            context.startActivity(Intent.makeRestartActivityTask(intent.component))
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
