package com.fenmerel.app.notification

import android.content.Context

/**
 * isFree personas skip the access check in effectivePersonaId. Every other persona needs paid
 * access.
 */
data class Persona(val id: String, val label: String, val isFree: Boolean = false)

/** 선택 가능한 페르소나 목록입니다. */
val PERSONAS = listOf(
    Persona("mom", "엄마", isFree = true),
    Persona("dad", "아빠"),
    Persona("friend_f", "친구(여자)"),
    Persona("friend_m", "친구(남자)"),
    Persona("boyfriend", "남자친구"),
    Persona("girlfriend", "여자친구"),
    Persona("teacher_f", "여선생님"),
    Persona("teacher_m", "남선생님"),
    Persona("historical_f", "사극톤(여)"),
    Persona("historical_m", "사극톤(남)"),
    Persona("grandpa", "할아버지"),
    Persona("grandma", "할머니"),
    Persona("king", "임금"),
    Persona("oppa", "오빠"),
    Persona("hyung", "형"),
    Persona("smooth_friend_f", "목소리좋은친구(여)"),
    Persona("smooth_friend_m", "목소리좋은친구(남)"),
    Persona("goofy_friend_f", "까불이친구(여)"),
    Persona("goofy_friend_m", "까불이친구(남)"),
    Persona("kid_f", "초등학생(여)"),
    Persona("kid_m", "초등학생(남)"),
    Persona("shaman", "무당"),
    Persona("robot", "로봇/AI"),
    Persona("trot", "트로트가수"),
    Persona("drill_senior", "군대선임"),
)
/**
 * This names the free "mom" entry, so the fallback never needs an access check itself.
 */
val DEFAULT_PERSONA_ID = "mom"
/**
 * Returns [storedPersonaId] unless it names a paid persona the user has no access to,
 * in which case [DEFAULT_PERSONA_ID] is returned. Unknown ids and `null` pass through unchanged.
 */
fun effectivePersonaId(context: Context, storedPersonaId: String?): String? {
    if (storedPersonaId == null) return null
    val persona = PERSONAS.find { it.id == storedPersonaId } ?: return storedPersonaId
    // Access is checked only for paid personas. Free ones never read AppSettings.
    if (persona.isFree || AppSettings.hasPersonaAccess(context)) return storedPersonaId
    return DEFAULT_PERSONA_ID
}
/**
 * 캐시된 음성을 재사용해도 될 만큼 안정적인 페르소나인지.
 * 무료 페르소나, 목록에 없는 id, null은 안정적이라고 보고, 유료 페르소나만 안정적이지 않다고 본다.
 */
fun isPersonaCacheStable(personaId: String?): Boolean {
    if (personaId == null) return true
    // The elvis default makes unknown ids count as stable, the same as free personas.
    return PERSONAS.find { it.id == personaId }?.isFree ?: true
}
