package com.fenmerel.app.ui

import android.content.Context
import android.net.Uri
import com.fenmerel.app.data.DataBackup

/** 指定URIからデータを復元する */
internal fun restoreDataFile(context: Context, uri: Uri): Boolean =
    DataBackup.restore(context, uri)
