/*
 * Plays the cached voice clip for the broadcast's item id if the file exists, then cancels the
 * notification posted under that id truncated to Int, even when no file was found. Cache cleanup
 * runs on an IO coroutine.
 */
package com.fenmerel.app.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 알림에서 재생을 눌렀을 때 캐시된 음성을 재생하고 정리하는 리시버입니다. */
class PlayVoiceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val itemId = intent.getLongExtra("item_id", -1L)
        if (itemId < 0L) return

        val voiceFile = VoiceCache.fileFor(context, itemId)
        if (voiceFile.exists()) {
            VoicePlayer.play(voiceFile)
        }

        // 재생 후 알림을 내리고, 재사용하지 않을 음성 캐시는 백그라운드에서 정리합니다.
        NotificationManagerCompat.from(context).cancel(itemId.toInt())

        // goAsync keeps the broadcast alive past onReceive, and finish sits in finally so it runs
        // even if deletion throws.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                VoiceCache.deleteIfNotReusable(context, itemId)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
