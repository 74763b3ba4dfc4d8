package com.fenmerel.app.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.fenmerel.app.data.AppDatabase
import com.fenmerel.app.data.TodoCategory
import com.fenmerel.app.network.TtsRelayClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 알림 전에 음성을 미리 생성해두는 리시버입니다. */
class PrepareVoiceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val itemId = intent.getLongExtra("item_id", -1L)
        // A missing extra yields the -1 default, so nothing is scheduled.
        if (itemId < 0L) return

        // goAsync로 리시버를 유지한 채 IO 스레드에서 음성을 준비합니다.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val item = AppDatabase.getInstance(context).todoDao().getById(itemId) ?: return@launch
                // Habits stay eligible after completion, but other categories must be incomplete.
                // Muted items, voice-ineligible categories or globally disabled voice all skip
                // generation.
                val isPrepareEligible = !item.isMuted &&
                    (item.category == TodoCategory.HABIT || !item.isCompleted) &&
                    NagMessageBuilder.isVoiceEligible(item.category) && AppSettings.isVoiceEnabled(context)
                if (!isPrepareEligible) return@launch
                // 시각이 정해지지 않은 습관 항목이면서 페르소나가 안정적일 때만 변형 풀을 재사용합니다.
                val sharesPool = item.category == TodoCategory.HABIT && item.dailyTimeMinutes == null &&
                    isPersonaCacheStable(item.persona)
                val message = NagMessageBuilder.messageFor(context, item)
                // sharesPool was decided from the stored persona, while generation uses the
                // effective one, so a paid persona without access is voiced as the default
                // persona.
                val personaId = effectivePersonaId(context, item.persona)
                val voiceLang = VoiceLanguage.voiceLangFor(context, personaId)
                val captionLang = VoiceLanguage.captionLangFor(context, personaId)
                if (message != null) {
                    // 사전 생성 실패는 무시합니다.
                    try {
                        // Pooled items refresh a shared set of variants; all others fetch one clip
                        // per item.
                        if (sharesPool) {
                            VoiceVariantPool.refreshAndPickVariant(context.cacheDir, itemId, message, NagMessageBuilder.styleFor(item), personaId, captionLang, voiceLang)
                        } else {
                            TtsRelayClient.fetchNagVoice(context.cacheDir, itemId, message, NagMessageBuilder.styleFor(item), personaId, captionLang, voiceLang = voiceLang)
                        }
                    } catch (e: Exception) {
                    }
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

}
