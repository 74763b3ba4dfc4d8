/*
 * Keeps a per-item pool of voice clip variants and refreshes the item's canonical audio and
 * caption files from it. At most one new variant is fetched per call, and only when the voice
 * language changed, nothing was fetched today, or the pool is empty. After that it copies a
 * randomly picked variant over the canonical files. Pool state lives in a small
 * "count,epochDay,lang" text file, which is written only after a successful fetch.
 */
package com.fenmerel.app.notification

import com.fenmerel.app.network.TtsRelayClient
import java.io.File
import java.time.LocalDate

object VoiceVariantPool {

    private data class Meta(val count: Int, val lastGeneratedEpochDay: Long, val voiceLang: String)

    private fun readMeta(cacheDir: File, itemId: Long): Meta {
        val file = VoiceCache.variantMetaFileForCacheDir(cacheDir, itemId)
        /**
         * A missing file means an empty pool, and -1 never matches today, so the next refresh
         * fetches.
         */
        if (!file.exists()) return Meta(0, -1L, "ko")
        val parts = file.readText().trim().split(",")
        return Meta(
            count = parts.getOrNull(0)?.toIntOrNull() ?: 0,
            lastGeneratedEpochDay = parts.getOrNull(1)?.toLongOrNull() ?: -1L,
            voiceLang = parts.getOrNull(2)?.takeIf { it.isNotBlank() } ?: "ko"
        )
    }

    private fun writeMeta(cacheDir: File, itemId: Long, meta: Meta) {
        VoiceCache.variantMetaFileForCacheDir(cacheDir, itemId)
            .writeText("${meta.count},${meta.lastGeneratedEpochDay},${meta.voiceLang}")
    }

    fun refreshAndPickVariant(
        cacheDir: File,
        itemId: Long,
        text: String,
        style: String,
        persona: String?,
        captionLang: String?,
        voiceLang: String = "ko"
    ) {
        val meta = readMeta(cacheDir, itemId)
        val today = LocalDate.now().toEpochDay()

        val langChanged = meta.voiceLang != voiceLang
        // A language change restarts numbering at 0, so new clips overwrite the old variant
        // indices.
        var count = if (langChanged) 0 else meta.count

        // Generate a new variant if: none generated today, no variants, or language changed
        if (langChanged || meta.lastGeneratedEpochDay != today || count == 0) {
            // Indices run 0 until count. For example, with count 2 fetched yesterday, this fetches
            // index 2 and count becomes 3.
            val newIndex = count
            val fetched = TtsRelayClient.fetchNagVoice(cacheDir, itemId, text, style, persona, captionLang, newIndex, voiceLang)
            // On a failed fetch the metadata is left untouched, so the next call retries.
            if (fetched != null) {
                count += 1
                writeMeta(cacheDir, itemId, Meta(count, today, voiceLang))
            }
        }

        if (count <= 0) return

        // Randomly pick a variant and copy to canonical files
        val pick = (0 until count).random()

        val pickMp3 = VoiceCache.variantFileForCacheDir(cacheDir, itemId, pick)
        val canonicalMp3 = VoiceCache.fileForCacheDir(cacheDir, itemId)
        if (pickMp3.exists()) pickMp3.copyTo(canonicalMp3, overwrite = true)

        val pickCaption = VoiceCache.variantCaptionFileForCacheDir(cacheDir, itemId, pick)
        val canonicalCaption = VoiceCache.captionFileForCacheDir(cacheDir, itemId)
        if (pickCaption.exists()) pickCaption.copyTo(canonicalCaption, overwrite = true)
        else canonicalCaption.takeIf { it.exists() }?.delete()  // no caption for the picked variant
    }
}
