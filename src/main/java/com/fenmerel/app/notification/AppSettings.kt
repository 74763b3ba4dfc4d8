/*
 * Keeps user settings and purchase state in one private SharedPreferences file. Each getter reads
 * one key with a fixed default, and each setter writes it with apply(), which commits in the
 * background. Premium access is derived from three stored values: a 24-hour unlock timestamp, a
 * subscription expiry and a one-time purchase flag. The timestamps are compared with the wall
 * clock on every read. Ringtone rotation reads and advances a stored index, and the reengagement
 * baseline and milestone are saved together in one edit.
 */
package com.fenmerel.app.notification

import android.content.Context
import android.content.SharedPreferences
import com.fenmerel.app.data.TodoCategory

/**
 * ユーザーが切り替えられるアプリ設定を端末ローカルへ保存。
 * SharedPreferencesに永続化し、再起動後も維持する。
 */
object AppSettings {
    /**
     * Every accessor opens this file name, so renaming it leaves all earlier values unread.
     */
    private const val PREFS = "fenmerel_settings"
    private const val KEY_VOICE_ENABLED = "voice_enabled"
    private const val KEY_VIBRATION_ENABLED = "vibration_enabled"
    private const val KEY_QUIET_START = "quiet_start_minutes"
    private const val KEY_QUIET_END = "quiet_end_minutes"
    /**
     * The full key is this prefix plus the category's enum name, so renaming a category constant
     * loses its saved sort mode.
     */
    private const val KEY_SORT_MODE_PREFIX = "sort_mode_"
    private const val KEY_CALL_STYLE_ENABLED = "call_style_enabled"
    private const val KEY_LAST_RINGTONE_INDEX = "last_ringtone_index"
    private const val KEY_RINGTONE_CHOICE = "ringtone_choice"
    /**
     * Holds an epoch-millisecond deadline, not a duration.
     */
    private const val KEY_PREMIUM_UNLOCK_UNTIL = "premium_unlock_until_millis"
    private const val KEY_SUBSCRIPTION_ACTIVE_UNTIL = "subscription_active_until_millis"
    private const val KEY_ONETIME_OWNED = "premium_onetime_owned"
    private const val KEY_MIGRATED_HABIT_WINDOW_SCHEDULE = "migrated_habit_window_schedule"
    private const val KEY_BACKUP_CODE = "cloud_backup_code"
    private const val KEY_LAST_CLOUD_BACKUP_AT = "last_cloud_backup_at"
    private const val KEY_REENGAGEMENT_BASELINE_EPOCH_DAY = "reengagement_baseline_epoch_day"
    private const val KEY_REENGAGEMENT_LAST_MILESTONE = "reengagement_last_milestone"
    private const val KEY_REENGAGEMENT_CUTE_SOUND = "reengagement_cute_sound"

    /** 選択された言語タグ。null=未選択 */
    fun getAppLanguage(context: Context): String? =
        prefs(context).getString("app_language", null)

    /** 言語を保存 */
    fun setAppLanguage(context: Context, tag: String) {
        // apply() writes to disk in the background, but a read in the same process sees the new
        // value at once.
        prefs(context).edit().putString("app_language", tag).apply()
    }

    /** 既定では音声を有効化 */
    fun isVoiceEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_VOICE_ENABLED, true)

    fun setVoiceEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_VOICE_ENABLED, enabled).apply()
    }

    /** 既定ではバイブレーションを有効化 */
    fun isVibrationEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_VIBRATION_ENABLED, true)

    fun setVibrationEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_VIBRATION_ENABLED, enabled).apply()
    }

    /**
     * 既定の無音時間帯を20:00-06:00に設定。
     * ユーザーが自由に運用時間を変更可能。
     */
    fun quietStartMinutes(context: Context): Int =
        prefs(context).getInt(KEY_QUIET_START, DEFAULT_QUIET_START)

    /**
     * Stored as given, as minutes after midnight like the defaults below.
     */
    fun setQuietStartMinutes(context: Context, minutes: Int) {
        prefs(context).edit().putInt(KEY_QUIET_START, minutes).apply()
    }

    /** 既定の無音終了は6:00 */
    fun quietEndMinutes(context: Context): Int =
        prefs(context).getInt(KEY_QUIET_END, DEFAULT_QUIET_END)

    fun setQuietEndMinutes(context: Context, minutes: Int) {
        prefs(context).edit().putInt(KEY_QUIET_END, minutes).apply()
    }

    /** カテゴリ毎に保存したソート */
    fun sortModeFor(context: Context, category: TodoCategory): SortMode {
        val raw = prefs(context).getString(KEY_SORT_MODE_PREFIX + category.name, null)
        // A missing key or a stored name that is no longer a SortMode constant falls back to
        // CUSTOM instead of throwing.
        return raw?.let { runCatching { SortMode.valueOf(it) }.getOrNull() } ?: SortMode.CUSTOM
    }

    /** 任意カテゴリのソートを更新 */
    fun setSortModeFor(context: Context, category: TodoCategory, mode: SortMode) {
        prefs(context).edit().putString(KEY_SORT_MODE_PREFIX + category.name, mode.name).apply()
    }

    /** 着信風再生の有効化 */
    fun isCallStyleEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_CALL_STYLE_ENABLED, true)

    fun setCallStyleEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_CALL_STYLE_ENABLED, enabled).apply()
    }

    /**
     * 着信風の再生候補を前回の次のインデックスへ循環させる。
     */
    fun nextRingtoneIndex(context: Context, count: Int): Int {
        // A zero or negative count returns 0 and leaves the stored index unchanged, so the modulo
        // below never divides by zero.
        if (count <= 0) return 0
        val prefs = prefs(context)
        // The default of -1 makes the first call return 0.
        val last = prefs.getInt(KEY_LAST_RINGTONE_INDEX, -1)
        // With count 2 and last 1, next is 0. If count falls from 3 to 2 while last is 2, next is
        // 3 % 2 = 1, which stays in range.
        val next = (last + 1) % count
        prefs.edit().putInt(KEY_LAST_RINGTONE_INDEX, next).apply()
        return next
    }

    /** ユーザーが選択した着信風音源 */
    fun selectedRingtoneChoice(context: Context): RingtoneChoice {
        val raw = prefs(context).getString(KEY_RINGTONE_CHOICE, null)
        // An unknown stored name falls back to ALTERNATE.
        return raw?.let { runCatching { RingtoneChoice.valueOf(it) }.getOrNull() }
            ?: RingtoneChoice.ALTERNATE
    }

    fun setSelectedRingtoneChoice(context: Context, choice: RingtoneChoice) {
        prefs(context).edit().putString(KEY_RINGTONE_CHOICE, choice.name).apply()
    }

    /**
     * プレミアム解放の期限（ミリ秒）。
     */
    fun premiumUnlockedUntilMillis(context: Context): Long =
        prefs(context).getLong(KEY_PREMIUM_UNLOCK_UNTIL, 0L)

    /** 24時間だけプレミアムを解放する */
    fun unlockPremiumFor24Hours(context: Context) {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms from now. Calling this again restarts the window
        // from the current time; it does not add to the time left.
        val until = System.currentTimeMillis() + 24 * 60 * 60 * 1000L
        prefs(context).edit().putLong(KEY_PREMIUM_UNLOCK_UNTIL, until).apply()
    }

    /**
     * The stored default of 0 is always in the past, so the unlock stays off until
     * unlockPremiumFor24Hours runs.
     */
    fun isPremiumUnlocked(context: Context): Boolean =
        System.currentTimeMillis() < premiumUnlockedUntilMillis(context)

    /** サブスクの有効期限（未設定なら0） */
    fun subscriptionActiveUntilMillis(context: Context): Long =
        prefs(context).getLong(KEY_SUBSCRIPTION_ACTIVE_UNTIL, 0L)

    fun setSubscriptionActiveUntilMillis(context: Context, untilMillis: Long) {
        prefs(context).edit().putLong(KEY_SUBSCRIPTION_ACTIVE_UNTIL, untilMillis).apply()
    }

    /** サブスク未加入/解除時 */
    fun clearSubscription(context: Context) {
        // After the key is removed, the getter returns 0 and isSubscriptionActive becomes false.
        prefs(context).edit().remove(KEY_SUBSCRIPTION_ACTIVE_UNTIL).apply()
    }

    /**
     * A deadline that has passed reads as inactive with no further call, so expiry needs no
     * cleanup step.
     */
    fun isSubscriptionActive(context: Context): Boolean =
        System.currentTimeMillis() < subscriptionActiveUntilMillis(context)

    /** 買い切り購入済みフラグ */
    fun isOneTimeOwned(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ONETIME_OWNED, false)

    /**
     * isPaidUser combines this flag with an active subscription, while hasPersonaAccess also
     * accepts the 24-hour unlock.
     */
    fun setOneTimeOwned(context: Context, owned: Boolean) {
        prefs(context).edit().putBoolean(KEY_ONETIME_OWNED, owned).apply()
    }

    /** サブスクまたは買い切りで正式課金ユーザーか */
    fun isPaidUser(context: Context): Boolean =
        isSubscriptionActive(context) || isOneTimeOwned(context)

    /**
     * パーソナリティ（雰囲気プリセット）を切り替えられるか。
     * 有料ユーザー or 24時間解放中なら解放。
     */
    fun hasPersonaAccess(context: Context): Boolean =
        isPremiumUnlocked(context) || isPaidUser(context)

    /** habitWindowスケジュールの一度きり移行済みフラグ */
    fun hasMigratedHabitWindowSchedule(context: Context): Boolean =
        prefs(context).getBoolean(KEY_MIGRATED_HABIT_WINDOW_SCHEDULE, false)

    /**
     * Can only set the flag to true, so the migration is marked done once per install data.
     */
    fun setMigratedHabitWindowSchedule(context: Context) {
        prefs(context).edit().putBoolean(KEY_MIGRATED_HABIT_WINDOW_SCHEDULE, true).apply()
    }

    /** バックアップ合言葉（SharedPreferencesに保存） */
    fun backupCode(context: Context): String? =
        prefs(context).getString(KEY_BACKUP_CODE, null)

    fun setBackupCode(context: Context, code: String) {
        prefs(context).edit().putString(KEY_BACKUP_CODE, code).apply()
    }

    /** 最終クラウドバックアップ日時（ミリ秒）。0=バックアップなし */
    fun lastCloudBackupAtMillis(context: Context): Long =
        prefs(context).getLong(KEY_LAST_CLOUD_BACKUP_AT, 0L)

    /**
     * A value of 0 is read as no backup yet.
     */
    fun setLastCloudBackupAtMillis(context: Context, millis: Long) {
        prefs(context).edit().putLong(KEY_LAST_CLOUD_BACKUP_AT, millis).apply()
    }

    /**
     * 再会通知の状態。未設定時はbaseline・milestoneとも-1。
     */
    fun reengagementBaselineEpochDay(context: Context): Long =
        prefs(context).getLong(KEY_REENGAGEMENT_BASELINE_EPOCH_DAY, -1L)

    /**
     * -1 means no milestone has been recorded.
     */
    fun reengagementLastMilestone(context: Context): Int =
        prefs(context).getInt(KEY_REENGAGEMENT_LAST_MILESTONE, -1)

    /**
     * Both keys go into one editor, so one apply() writes them together.
     */
    fun setReengagementState(context: Context, baselineEpochDay: Long, lastMilestone: Int) {
        prefs(context).edit()
            .putLong(KEY_REENGAGEMENT_BASELINE_EPOCH_DAY, baselineEpochDay)
            .putInt(KEY_REENGAGEMENT_LAST_MILESTONE, lastMilestone)
            .apply()
    }

    /** 再会通知を可愛いサウンドで鳴らすか。既定はOFF。 */
    fun isReengagementCuteSoundEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_REENGAGEMENT_CUTE_SOUND, false)

    fun setReengagementCuteSoundEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_REENGAGEMENT_CUTE_SOUND, enabled).apply()
    }

    /**
     * 着信風音源の選択肢。
     * - [ALTERNATE] 交互（既定）
     * - [SONG1] / [SONG2] 好きな方を常用
     * - [SYSTEM] システム着信音
     */
    enum class RingtoneChoice { ALTERNATE, SONG1, SONG2, SYSTEM }

    /**
     * Looked up on every call. Android caches the instance for each file name within the process,
     * so repeated lookups share one in-memory map.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * 20 * 60 = 1200 minutes, which is 20:00. Because it is later than the 06:00 end, the default
     * quiet window crosses midnight.
     */
    const val DEFAULT_QUIET_START = 20 * 60
    /**
     * 6 * 60 = 360 minutes, which is 06:00.
     */
    const val DEFAULT_QUIET_END = 6 * 60
}
