/*
 * Sends a line of text and its voice options as JSON to a relay's TTS endpoint, then writes the
 * base64 audio from the reply, plus any caption, into cache files named by VoiceCache. A blank
 * relay URL, a non-200 status, an empty audio field or any exception all give null. The connection
 * is disconnected in finally on every path.
 */
package com.fenmerel.app.network

import android.util.Base64
import com.fenmerel.app.BuildConfig
import com.fenmerel.app.notification.VoiceCache
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object TtsRelayClient {

    /**
     * 叱責セリフを TTS API から取得して端末に保存する。
     *
     * 失敗時は例外を投げずnullを返す。
     */
    @Suppress("SpellCheckingInspection")
    fun fetchNagVoice(
        cacheDir: File,
        itemId: Long,
        text: String,
        style: String = "nagging",
        persona: String? = null,
        captionLang: String? = null,
        variantIndex: Int? = null,
        voiceLang: String? = null
    ): File? {
        // A blank relay URL turns fetching off before any network work is done.
        val baseUrl = BuildConfig.TTS_RELAY_URL
        if (baseUrl.isBlank()) return null

        // Declared outside try so that finally can disconnect a connection opened before a later
        // step fails.
        var conn: HttpURLConnection? = null
        return try {
            // trimEnd keeps a base URL that ends in a slash from producing a double slash before
            // api/tts.
            val endpoint = URL("${baseUrl.trimEnd('/')}/api/tts")
            val connection = (endpoint.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 10_000
                // Connecting must succeed within 10 s, but each read may then wait up to 115 s for
                // the reply.
                readTimeout = 115_000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            conn = connection

            // variantIndex is not sent to the relay; it only chooses which cache files receive the
            // result.
            val body = JSONObject().apply {
                put("text", text)
                put("style", style)
                if (persona != null) put("persona", persona)
                if (captionLang != null) put("captionLang", captionLang)
                if (voiceLang != null) put("voiceLang", voiceLang)
            }.toString()

            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // On any status other than 200 the body is not read, and finally still closes the
            // connection.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return null
            }

            val resBody = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(resBody)
            // A missing audioBase64 field falls back to an empty string, which then returns null.
            val base64 = json.optString("audioBase64", "")
            if (base64.isBlank()) return null

            // Malformed base64 makes decode throw, and the catch below turns that into null.
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val outFile = when {
                variantIndex != null ->
                    VoiceCache.variantFileForCacheDir(cacheDir, itemId, variantIndex)
                else ->
                    VoiceCache.fileForCacheDir(cacheDir, itemId)
            }
            FileOutputStream(outFile).use { out ->
                out.write(bytes)
            }
            // The isNull check makes a JSON null caption count as empty instead of being read as a
            // string.
            val caption = if (json.isNull("caption")) "" else json.optString("caption", "")
            val captionFile = when {
                variantIndex != null ->
                    VoiceCache.variantCaptionFileForCacheDir(cacheDir, itemId, variantIndex)
                else ->
                    VoiceCache.captionFileForCacheDir(cacheDir, itemId)
            }
            // A blank caption deletes any caption file left from an earlier fetch, so an old
            // caption is not paired with new audio.
            if (caption.isNotBlank()) {
                captionFile.writeText(caption, Charsets.UTF_8)
            } else if (captionFile.exists()) {
                captionFile.delete()
            }
            outFile
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
