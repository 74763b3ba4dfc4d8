package com.fenmerel.app.ui

import android.content.Context
import android.net.Uri
import com.fenmerel.app.data.DataBackup

/** データを指定URIにバックアップする */
internal fun backupDataFile(context: Context, uri: Uri): Boolean =
    DataBackup.backup(context, uri)
