/*
 * Uploads and restores the SQLite database through one JSON POST endpoint built from
 * BACKUP_SERVER_URL. The upload is keyed by a 12-character code kept in AppSettings. autoBackup
 * checkpoints the WAL, Base64-encodes the whole file and sends an upload action. restore sends a
 * restore action and checks the returned bytes for the SQLite header, then closes the database and
 * overwrites the file. Both share post and return false when the URL is blank or any step throws.
 */
package com.fenmerel.app.data

import android.content.Context
import android.util.Base64
import androidx.sqlite.db.SimpleSQLiteQuery
import com.fenmerel.app.BuildConfig
import com.fenmerel.app.notification.AppSettings
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom

// 引き渡しコード方式のクラウドバックアップ。
// DB（SQLite）ファイルをそのまま Base64 にしてサーバの /api/backup に送る。
object SupabaseBackup {
    /**
     * There are 31 symbols, so a 12-character code has 31^12 possible values.
     */
    private const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789" // 紛らわしい文字を除外
    private const val CODE_LENGTH = 12
    private const val DB_NAME = "fenmerel.db"

    // サーバのバックアップAPI。
    private fun endpoint(): String = BuildConfig.BACKUP_SERVER_URL.trimEnd('/') + "/api/backup"

    /**
     * A blank URL stops both cloud operations before any database or network work.
     */
    private fun isConfigured(): Boolean = BuildConfig.BACKUP_SERVER_URL.isNotBlank()

    // 引き渡しコードを取得する。未生成なら生成して AppSettings に保存する（一度だけ生成）。
    fun backupCode(context: Context): String {
        // A stored code is returned as is, so repeated uploads reuse the same key.
        AppSettings.backupCode(context)?.let { return it }
        // nextInt(31) yields an index from 0 to 30, one independent pick per position.
        val random = SecureRandom()
        val code = (1..CODE_LENGTH)
            .map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }
            .joinToString("")
        AppSettings.setBackupCode(context, code)
        return code
    }

    // サーバAPI に JSON を POST し、(HTTPステータス, レスポンス本文) を返す。
    private fun post(body: JSONObject): Pair<Int, String?> {
        val connection = (URL(endpoint()).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 10_000
            // Timeouts are in milliseconds: 10 s to connect, 25 s to read the reply.
            readTimeout = 25_000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = connection.responseCode
            // A non-2xx body is never read, so callers get null alongside the status.
            val response = if (code in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else null
            return code to response
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            connection.disconnect()
        }
    }

    // 自動クラウド保存：DB ファイル（Base64）をコード紐付けでアップロードする。
    // 成功したら最終保存時刻を記録する。
    fun autoBackup(context: Context): Boolean {
        if (!isConfigured()) return false
        return try {
            // WAL の未反映分を本体DBにマージしてから読み出す（全件を確実に含める）
            AppDatabase.getInstance(context)
                .query(SimpleSQLiteQuery("PRAGMA wal_checkpoint(FULL)")).use { it.moveToFirst() }
            // The whole file is held in memory, and Base64 makes it about a third larger: 3 MB of
            // database becomes a 4 MB string.
            val dbBytes = context.getDatabasePath(DB_NAME).readBytes()
            val data = Base64.encodeToString(dbBytes, Base64.NO_WRAP)
            val (status, _) = post(
                JSONObject().apply {
                    put("action", "upload")
                    put("code", backupCode(context))
                    put("data", data)
                }
            )
            (status in 200..299).also { ok ->
                if (ok) AppSettings.setLastCloudBackupAtMillis(context, System.currentTimeMillis())
            }
        } catch (e: Exception) {
            false
        }
    }

    // コードを使ってクラウドから復元する（端末全量を上書き）。
    // ダウンロードしたBytesがSQLiteヘッダ（"SQLite format 3\u0000"）を含むか検証し、
    // 不一致なら本体DBファイルを一切書き換えず失敗扱いにする。
    fun restore(context: Context, code: String): Boolean {
        if (!isConfigured()) return false
        // Normalising means a code typed as " abcd… " is sent as "ABCD…".
        val trimmedCode = code.trim().uppercase()
        return try {
            val (status, response) = post(
                JSONObject().apply {
                    put("action", "restore")
                    put("code", trimmedCode)
                }
            )
            if (status !in 200..299 || response == null) return false
            val json = JSONObject(response)
            // optBoolean gives false when "ok" is missing. A missing "data" makes getString throw,
            // which ends in the catch and returns false.
            if (!json.optBoolean("ok")) return false
            val data = json.getString("data")
            val bytes = Base64.decode(data, Base64.NO_WRAP)
            // This is 16 bytes: 15 characters plus a NUL, one byte each in ISO-8859-1.
            val sqliteHeader = "SQLite format 3\u0000".toByteArray(Charsets.ISO_8859_1)
            if (bytes.size < sqliteHeader.size
                || !bytes.copyOfRange(0, sqliteHeader.size).contentEquals(sqliteHeader)
            ) return false // DBじゃないデータは本体DBに書き込まない
            // 既存接続を閉じてファイルを上書きする
            AppDatabase.closeInstance()
            val dbFile = context.getDatabasePath(DB_NAME)
            dbFile.writeBytes(bytes)
            // The old side files would not match the new file, so they are removed.
            File(dbFile.path + "-wal").delete()
            File(dbFile.path + "-shm").delete()
            // Later uploads then go to the code the data was restored from.
            AppSettings.setBackupCode(context, trimmedCode)
            true
        } catch (e: Exception) {
            false
        }
    }
}
