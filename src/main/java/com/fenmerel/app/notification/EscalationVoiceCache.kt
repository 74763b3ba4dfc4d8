package com.fenmerel.app.notification

import android.content.Context

import com.fenmerel.app.network.TtsRelayClient

import java.io.File

/** Caches escalation voice MP3s per persona, step and voice language. */
object EscalationVoiceCache {

    private const val TEMP_ITEM_ID = -1L
    /**
     * Raising the version changes every file name, so voices cached under older names are no
     * longer found.
     */
    private const val CACHE_VERSION = 2

    private fun fileFor(
        context: Context,
        personaId: String?,
        stepKey: String,
        voiceLang: String,
    ): File {
        // Korean keeps the unsuffixed name, and every other language gets its own file.
        val langSuffix = if (voiceLang == "ko") "" else "_$voiceLang"
        return File(context.cacheDir, "escalation_v${CACHE_VERSION}_${personaId ?: "default"}_$stepKey$langSuffix.mp3")
    }

    suspend fun getOrGenerate(
        context: Context,
        personaId: String?,
        stepKey: String,
        text: String,
        style: String,
    ): File? {
        val voiceLang = VoiceLanguage.voiceLangFor(context, personaId)
        val cached = fileFor(context, personaId, stepKey, voiceLang)
        // Any existing file is a hit. Text and style are not in the name, so changed text for the
        // same persona and step reuses the old audio.
        if (cached.exists()) return cached
        val remote = TtsRelayClient.fetchNagVoice(
            cacheDir = context.cacheDir,
            itemId = TEMP_ITEM_ID,
            text = text,
            style = style,
            persona = personaId,
            voiceLang = voiceLang,
        ) ?: return null
        // If the copy fails, the partial copy is removed and the fetched file is returned
        // uncached, so the next call fetches again.
        return try {
            remote.copyTo(cached, overwrite = true)
        } catch (_: Exception) {
            cached.delete()
            remote
        }
    }
}
