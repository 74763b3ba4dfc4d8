package com.fenmerel.app.notification

import android.media.AudioAttributes
import android.media.MediaPlayer
import java.io.File

/**
 * 음성 파일을 재생한다. 마지막으로 시작한 플레이어를 기억해 두어 [stop]으로 멈출 수 있다.
 */
object VoicePlayer {
    /**
     * Reads and writes of this field are synchronized on the object.
     */
    private var current: MediaPlayer? = null

    fun play(
        file: File,
        useCallRouting: Boolean = false,
        onComplete: (() -> Unit)? = null,
    ) {
        // Kept outside the try so that a player whose setup throws is still released.
        var created: MediaPlayer? = null
        try {
            val player =
                MediaPlayer().also { created = it }.apply {
                    // 요청 시 통화 경로(음성 통화 usage, 음성 콘텐츠)로 재생한다.
                    if (useCallRouting) {
                        // Audio attributes must be set before prepare() to take effect.
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build(),
                        )
                    }
                    setDataSource(file.absolutePath)
                    setOnCompletionListener {
                        clearIfCurrent(it)
                        it.release()
                        onComplete?.invoke()
                    }
                    // 재생 오류 때도 플레이어를 정리하고 완료 콜백을 부른다.
                    setOnErrorListener { mp, _, _ ->
                        clearIfCurrent(mp)
                        mp.release()
                        onComplete?.invoke()
                        // Returning true marks the error as handled, so the completion listener
                        // does not also fire. That would release the player and call onComplete a
                        // second time.
                        true
                    }
                    // prepare() is synchronous and blocks the calling thread while the file loads.
                    prepare()
                }
            // An earlier player still playing is stopped and released first, so one clip plays at
            // a time.
            stop()
            synchronized(this) {
                current = player
            }
            player.start()
        } catch (_: Exception) {
            // 준비·재생에 실패하면 크래시 대신 플레이어를 정리하고 완료 콜백만 부르고 끝낸다.
            created?.let {
                clearIfCurrent(it)
                it.release()
            }
            onComplete?.invoke()
        }
    }

    fun stop() {
        val player =
            synchronized(this) {
                // Taking and clearing under the lock means concurrent stop() calls release a
                // player only once. stop() never invokes onComplete.
                current.also { current = null }
            } ?: return
        try {
            player.stop()
        } catch (_: Exception) {
            // 이미 멈춘 상태일 수 있음
        }
        // This runs even if stop() threw.
        player.release()
    }

    // 스스로 끝나 release된 플레이어가 current에 남아 이후 stop()이 다시 건드리지 않도록 비운다.
    private fun clearIfCurrent(player: MediaPlayer) {
        synchronized(this) {
            if (current === player) current = null
        }
    }
}
