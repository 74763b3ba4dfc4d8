package com.fenmerel.app.notification

/**
 * isFree personas skip the access check in effectivePersonaId. Every other persona needs paid
 * access.
 */
data class Persona(val id: String, val label: String, val isFree: Boolean = false)
