/*
 * Reports whether four device-side prerequisites for a reliable alarm are met, plus their
 * conjunction in allOn. Nothing is cached, so each call reads the current system state. The
 * version-gated checks return true on releases older than the one that introduced the permission,
 * and also when the system service is unavailable. allOn can therefore be true on older devices
 * without those permissions ever being asked for. allOn short-circuits from left to right and
 * stops at the first false.
 */
package com.fenmerel.app.ui

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.PowerManager

import androidx.core.app.NotificationManagerCompat

/**
 * 「確実にアラームを鳴らす」ための4つの権限が揃っているかを見る共通処理。
 *
 *  1. 通知の許可（POST_NOTIFICATIONS）— 鳴っているかわからなくならないように。見るだけの関数にまとめた。
 *  2. 全画面通知（Android 14+ / API34）— ロック中や使用中でも画面いっぱいにアラームを出す権限。
 *  3. 正確なアラーム（Android 12+ / API31）— 好きな時刻にきっかり鳴らす権限。
 *  4. バッテリー最適化の対象外 — 省電力の対象に入っているとアラームが鳴らないことがあるため。
 */
object NotificationReadiness {

    /** 通知がアプリで許可されているか */
    fun notificationsOn(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** 全画面通知を出してよい権限（Android 14以上。それ以下と取得できない場合は常にOK） */
    fun fullScreenOn(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        // A missing NotificationManager is treated as permitted rather than blocking allOn.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return true
        return nm.canUseFullScreenIntent()
    }

    /** 正確なアラームを鳴らしてよい権限（Android 12以上。それ以下と取得できない場合は常にOK） */
    fun exactAlarmOn(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = context.getSystemService(AlarmManager::class.java) ?: return true
        return am.canScheduleExactAlarms()
    }

    /** バッテリー最適化の対象外にできているか（対象外＝アラームが邪魔されない） */
    fun batteryOn(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // True means this package is exempt from battery optimization, which is the state allOn
        // requires.
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** すべて揃っているか */
    fun allOn(context: Context): Boolean =
        notificationsOn(context) && fullScreenOn(context) &&
            exactAlarmOn(context) && batteryOn(context)
}
