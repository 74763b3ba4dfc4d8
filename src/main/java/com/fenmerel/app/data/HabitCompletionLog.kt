package com.fenmerel.app.data

// 習慣の達成日ログ。
data class HabitCompletionLog(
    val id: Long = 0,
    val itemId: Long,
    val epochDay: Long,
    val completed: Boolean = true
)
