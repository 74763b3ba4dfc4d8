/*
 * Defines three call states: RINGING, ANSWERED and ENDED.
 */
package com.fenmerel.app.notification

enum class CallState { RINGING, ANSWERED, ENDED }
