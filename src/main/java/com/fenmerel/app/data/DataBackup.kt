/*
 * Copies the app's SQLite database file to or from a content Uri that the caller picks. backup
 * runs a WAL checkpoint through the open database and then copies the single file. restore closes
 * the database instance first, overwrites the file, and removes the -wal and -shm side files. Both
 * return false instead of throwing.
 */
package com.fenmerel.app.data

import android.content.Context
import android.net.Uri
import androidx.sqlite.db.SimpleSQLiteQuery
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

// 指定先（Uri）へのバックアップのエクスポート／インポート。
// WAL 内のデータを確実に含めるため、先に WAL チェックポイントを実行して
// -wal の内容を本体DBファイルにマージしてから1ファイルだけコピーする。
object DataBackup {
    private const val DB_NAME = "fenmerel.db"

    fun backup(context: Context, destination: Uri): Boolean = try {
        // WAL 内の未反映データをDBファイル本体にマージする
        AppDatabase.getInstance(context).query(SimpleSQLiteQuery("PRAGMA wal_checkpoint(FULL)")).use { it.moveToFirst() }
        val source = context.getDatabasePath(DB_NAME)
        // If the resolver returns null, the elvis return exits backup with false and nothing is
        // copied.
        context.contentResolver.openOutputStream(destination)?.use { out ->
            FileInputStream(source).use { input -> input.copyTo(out) }
        } ?: return false
        true
    } catch (e: Exception) {
        false
    }

    fun restore(context: Context, source: Uri): Boolean = try {
        // 開いているDB接続を閉じてファイルを上書きする。
        AppDatabase.closeInstance()
        val destination = context.getDatabasePath(DB_NAME)
        context.contentResolver.openInputStream(source)?.use { input ->
            FileOutputStream(destination).use { out -> input.copyTo(out) }
        } ?: return false
        // 古い WAL / SHM ファイルが残っていると新DBと食い違うため削除する
        File(destination.path + "-wal").delete()
        File(destination.path + "-shm").delete()
        true
    } catch (e: Exception) {
        false
    }
}
