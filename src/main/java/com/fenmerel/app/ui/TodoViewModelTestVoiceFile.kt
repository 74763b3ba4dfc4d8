/*
 * Fetches a fixed sample phrase from the relay client in the gentle style with item id 0 and the
 * app cache directory; both persona and voice language come from the effective persona of the
 * possibly null choice.
 */
package com.fenmerel.app.ui

import android.app.Application
import com.fenmerel.app.network.TtsRelayClient
import com.fenmerel.app.notification.VoiceLanguage
import com.fenmerel.app.notification.effectivePersonaId
import java.io.File

internal suspend fun testVoiceFile(app: Application, persona: String?): File? =
    TtsRelayClient.fetchNagVoice(
        cacheDir = app.cacheDir,
        itemId = 0L,
        text = "테스트 음성입니다. 잘 들리나요?",
        style = "gentle",
        persona = effectivePersonaId(app, persona),
        // The voice language follows the effective persona.
        voiceLang = VoiceLanguage.voiceLangFor(app, effectivePersonaId(app, persona)),
    )
