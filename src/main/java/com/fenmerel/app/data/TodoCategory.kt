package com.fenmerel.app.data

// TODOの区分。
enum class TodoCategory {
    /**
     * Declaration order fixes ordinal and compareTo, so reordering these constants changes both.
     */
    HABIT,        // 習慣
    BACKLOG,      // やり残し
    APPOINTMENT,  // 約束／予定
    SHOPPING,     // 買い物リスト
    MEMO          // メモ
}
