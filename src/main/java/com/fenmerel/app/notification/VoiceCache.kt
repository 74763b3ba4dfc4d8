/*
 * Builds the cache file names for one item: nag_voice_42.mp3 and nag_caption_42.txt for item 42,
 * variants such as nag_voice_42_v3.mp3, and a meta file. deleteIfNotReusable reads the item from
 * the database to decide whether to remove its plain voice and caption files.
 */
package com.fenmerel.app.notification

import android.content.Context
import com.fenmerel.app.data.AppDatabase
import com.fenmerel.app.data.TodoCategory
import java.io.File

/** 음성·캡션 캐시 파일 접근. 파일 경로 규칙이 한 곳에 모이도록 한다. */
object VoiceCache {
    fun fileFor(context: Context, itemId: Long): File = fileForCacheDir(context.cacheDir, itemId)

    fun fileForCacheDir(cacheDir: File, itemId: Long): File =
        File(cacheDir, "nag_voice_$itemId.mp3")

    fun captionFileFor(context: Context, itemId: Long): File = captionFileForCacheDir(context.cacheDir, itemId)

    fun captionFileForCacheDir(cacheDir: File, itemId: Long): File =
        File(cacheDir, "nag_caption_$itemId.txt")

    /** 항목이 없거나, 습관이 아니거나, 하루 시각이 정해진 습관이면 캐시된 음성·캡션 파일을 지운다. */
    suspend fun deleteIfNotReusable(context: Context, itemId: Long) {
        // This is null when the item no longer exists, which counts as not reusable.
        val item = AppDatabase.getInstance(context).todoDao().getById(itemId)
        val stillReusable =
            item != null && item.category == TodoCategory.HABIT && item.dailyTimeMinutes == null
        if (!stillReusable) {
            // File.delete returns false without throwing when the file is already gone. Only the
            // plain pair is removed here; variant and meta files are left in place.
            fileFor(context, itemId).delete()
            captionFileFor(context, itemId).delete()
        }
    }

    fun variantFileForCacheDir(cacheDir: File, itemId: Long, variantIndex: Int): File =
        File(cacheDir, "nag_voice_${itemId}_v$variantIndex.mp3")

    fun variantCaptionFileForCacheDir(cacheDir: File, itemId: Long, variantIndex: Int): File =
        File(cacheDir, "nag_caption_${itemId}_v$variantIndex.txt")

    fun variantMetaFileForCacheDir(cacheDir: File, itemId: Long): File =
        File(cacheDir, "nag_voice_${itemId}_meta.txt")
}
