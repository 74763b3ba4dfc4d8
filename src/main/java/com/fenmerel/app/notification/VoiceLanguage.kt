package com.fenmerel.app.notification

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

/**
 * 음성 출력 언어와 캡션 번역 언어를 정하는 공용 기준.
 */
object VoiceLanguage {
    /** 언어 선택에 노출하는 지원 앱 언어 목록(코드 to 표시 이름). */
    val SUPPORTED_APP_LANGUAGES: List<Pair<String, String>> =
        listOf(
            "ko" to "한국어",
            "en" to "English",
            "ja" to "日本語",
            "zh-CN" to "简体中文",
            "zh-TW" to "繁體中文",
        )

    /** 앱 언어와 무관하게 항상 한국어 음성을 쓰는 페르소나. */
    private val KOREAN_ONLY_PERSONAS =
        setOf("historical_f", "historical_m", "king", "oppa", "hyung", "trot")

    /** Locale을 지원 언어 코드(ko/ja/zh-CN/zh-TW)로 맞추고, 그 밖의 언어는 "en"으로 한다. */
    private fun normalize(locale: Locale): String =
        when (locale.language) {
            "ko" -> "ko"
            "ja" -> "ja"
            "zh" -> if (locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO")) "zh-TW" else "zh-CN"
            else -> "en"
        }

    /**
     * 현재 앱 UI 언어. [AppCompatDelegate.getApplicationLocales]를 먼저 보고, 비어 있으면
     * 저장된 앱 언어 설정, 그것도 없으면 [java.util.Locale.getDefault]를 쓴다.
     */
    fun appLanguage(context: Context): String {
        // This list is empty when no per-app locale override is set.
        val appLocales = AppCompatDelegate.getApplicationLocales()
        val locale = if (appLocales.isEmpty) null else appLocales[0]
        // An unrecognised stored tag yields an empty language, which normalize turns into "en".
        // For example, zh-Hant-CN gives "zh-TW" and zh-SG gives "zh-CN".
        return normalize(
            locale
                ?: AppSettings.getAppLanguage(context)?.let(Locale::forLanguageTag)
                ?: Locale.getDefault(),
        )
    }

    /** 음성(녹음·TTS) 합성에 쓸 언어 — 한국어 전용 페르소나는 앱 언어와 무관하게 "ko" 고정. */
    fun voiceLangFor(
        context: Context,
        personaId: String?,
    ): String =
        if (personaId in KOREAN_ONLY_PERSONAS) {
            "ko"
        } else {
            // Both Chinese scripts share the single voice language "zh", while caption language
            // keeps them apart. A null personaId is never in the Korean-only set, so it follows
            // the app language.
            when (appLanguage(context)) {
                "ko" -> "ko"
                "ja" -> "ja"
                "zh-CN", "zh-TW" -> "zh"
                else -> "en"
            }
        }

    /**
     * 음성이 한국어일 때 캡션을 번역할 대상 언어 이름.
     * 음성이 한국어가 아니거나 앱 언어가 한국어면 번역이 필요 없으므로 null.
     */
    fun captionLangFor(
        context: Context,
        personaId: String?,
    ): String? {
        // A non-Korean voice already follows the app language, so there is nothing to translate.
        if (voiceLangFor(context, personaId) != "ko") return null
        return when (appLanguage(context)) {
            "ja" -> "Japanese"
            "zh-CN" -> "Simplified Chinese"
            "zh-TW" -> "Traditional Chinese"
            "ko" -> null
            else -> "English"
        }
    }
}
