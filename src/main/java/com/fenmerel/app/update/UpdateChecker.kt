package com.fenmerel.app.update

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Asks the update server for its latest build (`GET /api/version`). */
object UpdateChecker {

    /**
     * Blocking; call off the main thread. Any failure (blank address, network error, non-200,
     * malformed body) counts as no update.
     */
    fun checkForUpdate(baseUrl: String, currentVersionCode: Int): UpdateInfo {
        if (baseUrl.isBlank()) return UpdateInfo.NONE
        var conn: HttpURLConnection? = null
        return try {
            val connection = (URL("${baseUrl.trimEnd('/')}/api/version").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
            }
            conn = connection
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return UpdateInfo.NONE
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            UpdateInfo(
                isNewer = json.getInt("versionCode") > currentVersionCode,
                versionName = json.optString("versionName"),
                downloadUrl = json.optString("downloadUrl"),
            )
        } catch (_: Exception) {
            UpdateInfo.NONE
        } finally {
            conn?.disconnect()
        }
    }
}
