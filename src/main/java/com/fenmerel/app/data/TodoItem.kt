package com.fenmerel.app.data

/**
 * @property nextTriggerAtMillis 次にリマインダーを発火させる時刻。null は未スケジュール。
 * @property appointmentEndDateMillis 約束が期間指定の場合の終了時刻。null は単発。
 * @property lastCompletedEpochDay 最後に完了したローカル暦日（epochDay）。
 * @property isMuted true ならミュート中。
 * @property appointmentReminderMask 約束のリマインダー段階別のビットマスク（既定は2日/5時間）。
 * @property lastDeclinedEpochDay 約束で「行きたくない」を押したローカル暦日。
 * @property todayRingEpochDay 当日の発火回数を数えている暦日。
 * @property todayRingCount 当日の発火回数。
 * @property appointmentRecurrence 約束の繰り返し。null は非繰り返し。
 * @property parentId 親タスクのid。null は親タスク、非nullは親に従属する子タスク。
 */
data class TodoItem(
    val id: Long = 0,
    val title: String,
    val category: TodoCategory,
    // 登録日時
    val createdAt: Long = System.currentTimeMillis(),
    // 完了フラグ
    val isCompleted: Boolean = false,
    // 完了日時（null = 未完了）
    val completedAt: Long? = null,
    // 間隔（分）
    val intervalMinutes: Int? = null,
    // 1日のうちの時刻（分）
    val dailyTimeMinutes: Int? = null,
    // 日付指定（約束）：日時（ミリ秒）
    val appointmentDateMillis: Long? = null,
    // 日付指定（約束）：期間指定の場合の終了日時（ミリ秒）。null は単発。
    val appointmentEndDateMillis: Long? = null,
    // 階層構造：親タスクのid（null = 親タスク、non-null = 従属タスク）
    val parentId: Long? = null,
    // 人格（null = 未選択）
    val persona: String? = null,
    // 並び替え順。初期値は現在時刻
    val sortOrder: Long = System.currentTimeMillis(),
    // お気に入り
    val isStarred: Boolean = false,
    // 最後に完了したローカル暦日
    val lastCompletedEpochDay: Long? = null,
    // ミュート
    val isMuted: Boolean = false,
    // 約束：リマインダー段階別のビットマスク。既定は2日/5時間（(1<<4)|(1<<5)=16+32=48）。
    val appointmentReminderMask: Int = DEFAULT_APPOINTMENT_REMINDER_MASK,
    // 約束：「今日はちょっと行きたくない」を押したローカル暦日。
    val lastDeclinedEpochDay: Long? = null,
    // 約束：todayRingCount を数えているローカル暦日。
    val todayRingEpochDay: Long? = null,
    // 約束：当日の発火回数。
    val todayRingCount: Int = 0,
    // 次にリマインダーを発火させる時刻（ミリ秒）。null＝未スケジュール。
    val nextTriggerAtMillis: Long? = null,
    // 約束：繰り返し。null＝単発。
    val appointmentRecurrence: String? = null,
) {
    companion object {
        /** 約束のリマインダー段階を示すビット（30日/14日/7日/5日/2日/5時間前）。既定は2日/5時間。 */
        const val REMINDER_30D = 1
        /**
         * Each stage owns a distinct bit (1, 2, 4, 8, 16, 32), so stages combine with `or` and are
         * tested with `mask and REMINDER_x != 0`. All six together make 63. A new stage needs 1
         * shl 6 or higher, or it would overlap an existing bit.
         */
        const val REMINDER_14D = 1 shl 1
        const val REMINDER_7D = 1 shl 2
        const val REMINDER_5D = 1 shl 3
        const val REMINDER_2D = 1 shl 4
        const val REMINDER_5H = 1 shl 5
        const val DEFAULT_APPOINTMENT_REMINDER_MASK = REMINDER_2D or REMINDER_5H
    }
}
