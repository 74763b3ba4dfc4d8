/*
 * Holds the main screen's title, label and icon slots as top-level composable lambdas, so callers
 * pass the same lambda instance each time instead of building a new one. Most slots resolve a
 * string resource at composition and draw it as Text or an Icon, so they follow the current
 * locale. topBarActions is the one with behaviour: it keeps the notification mode in remembered
 * state seeded from AppSettings, and each tap moves to the next mode, saves both flags, shows a
 * Toast and plays a sample of the chosen feedback. The two purchase labels ask StoreBilling for a
 * price and fall back to an unpriced string when it returns null.
 */
package com.fenmerel.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fenmerel.app.R
import com.fenmerel.app.notification.AppSettings
import com.fenmerel.app.ui.theme.appointmentAccent
import com.fenmerel.app.ui.theme.backlogAccent
import com.fenmerel.app.ui.theme.habitAccent
import com.fenmerel.app.ui.theme.memoAccent
import com.fenmerel.app.ui.theme.shoppingAccent

/**
 * MainScreen の各画面・ダイアログで使う固定の `@Composable` ラムダ。
 */
internal val titleColumn: @Composable () -> Unit = {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The app name sits above the tagline; the tagline's labelSmall style and onSurfaceVariant
        // colour mark it as secondary.
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
        Text(
            stringResource(R.string.splash_tagline),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The content description comes from a resource, so screen readers announce this icon-only slot in
 * the user's language.
 */
internal val settingsIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Settings,
        contentDescription = stringResource(R.string.cd_settings),
        tint = MaterialTheme.colorScheme.primary,
    )
}

internal val helpIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.HelpOutline,
        contentDescription = stringResource(R.string.cd_help),
        tint = MaterialTheme.colorScheme.primary,
    )
}

/**
 * remember reads the mode from AppSettings only when this slot enters composition, so later
 * changes made to AppSettings elsewhere do not show here until it is recomposed from scratch.
 * currentToast keeps the last Toast across taps so the next tap can cancel it.
 */
internal val topBarActions: @Composable RowScope.() -> Unit = {
    val context = LocalContext.current
    var isVoiceEnabled by remember { mutableStateOf(AppSettings.isVoiceEnabled(context)) }
    var isVibrationEnabled by remember { mutableStateOf(AppSettings.isVibrationEnabled(context)) }
    var currentToast by remember { mutableStateOf<Toast?>(null) }

    val bothLabel = stringResource(R.string.notify_mode_both)
    val vibrateLabel = stringResource(R.string.notify_mode_vibrate)
    val soundLabel = stringResource(R.string.notify_mode_sound)
    val bothDesc = stringResource(R.string.cd_notify_mode_both)
    val vibrateDesc = stringResource(R.string.cd_notify_mode_vibrate)
    val soundDesc = stringResource(R.string.cd_notify_mode_sound)

    val onClick = remember(context, bothLabel, vibrateLabel, soundLabel) {
        {
            // 音のみ → 振動のみ → 両方 → 音のみ の順に切り替える
            if (isVoiceEnabled && !isVibrationEnabled) {
                // The click lambda is remembered only against context and the labels, but it
                // captures the delegated state holders rather than their values. Each tap
                // therefore reads and writes the live mode.
                isVoiceEnabled = false
                isVibrationEnabled = true
            } else if (!isVoiceEnabled && isVibrationEnabled) {
                isVoiceEnabled = true
                isVibrationEnabled = true
            } else {
                // This branch covers both-on and also both-off, which can only come from stored
                // settings. Example: stored voice=false, vibration=false gives sound only, so the
                // cycle never produces the both-off state.
                isVoiceEnabled = true
                isVibrationEnabled = false
            }

            // Both flags are written on every tap, even when one is unchanged, so the stored pair
            // always matches the state the icon is drawn from.
            AppSettings.setVoiceEnabled(context, isVoiceEnabled)
            AppSettings.setVibrationEnabled(context, isVibrationEnabled)

            // The message is chosen from the state just set. Because the cycle never leaves both
            // flags off, the else case always means sound only.
            val msg = when {
                isVoiceEnabled && isVibrationEnabled -> bothLabel
                isVibrationEnabled -> vibrateLabel
                else -> soundLabel
            }
            // Cancelling the previous Toast makes rapid taps replace the message instead of
            // queueing stale ones one after another.
            currentToast?.cancel()
            currentToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT).apply { show() }

            if (isVibrationEnabled) {
                // On API 31 (S) and later the vibrator comes from VibratorManager.defaultVibrator;
                // older releases use the deprecated VIBRATOR_SERVICE lookup, hence the
                // suppression.
                val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager
                    vibratorManager.defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    context.getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
                }
                // A single 300 ms pulse at the device's default amplitude previews the vibration
                // mode just chosen.
                vibrator.vibrate(android.os.VibrationEffect.createOneShot(300L, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
            }

            // In both mode this runs after the vibration, so the user feels and hears the preview
            // together.
            if (isVoiceEnabled) {
                try {
                    // The preview uses the system default notification sound. getRingtone can
                    // yield null, hence the safe call. The empty catch means a failed preview
                    // leaves the saved mode and the Toast as they are.
                    val soundUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)
                    val ringtone = android.media.RingtoneManager.getRingtone(context, soundUri)
                    ringtone?.play()
                } catch (e: Exception) {}
            }
        }
    }

    IconButton(onClick = onClick) {
        // The icon and its description test the flags in the same order as the Toast message: both
        // gives NotificationsActive, vibration only gives Vibration, anything else gives VolumeUp.
        // The button, the Toast and the spoken label therefore always agree.
        Icon(
            imageVector = when {
                isVoiceEnabled && isVibrationEnabled -> Icons.Filled.NotificationsActive
                isVibrationEnabled -> Icons.Filled.Vibration
                else -> Icons.AutoMirrored.Filled.VolumeUp
            },
            contentDescription = when {
                isVoiceEnabled && isVibrationEnabled -> bothDesc
                isVibrationEnabled -> vibrateDesc
                else -> soundDesc
            },
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

internal val updateLaterLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.update_later))
}

internal val updateAvailableTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.update_available_title))
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}

internal val addStoreTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.add_store_title))
}

internal val addStoreHint: @Composable () -> Unit = {
    Text(stringResource(R.string.add_store_hint))
}

internal val itemNameHint: @Composable () -> Unit = {
    Text(stringResource(R.string.item_name_hint))
}

internal val deleteStoreIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.DeleteOutline,
        contentDescription = stringResource(R.string.cd_delete_store),
        tint = MaterialTheme.colorScheme.error,
    )
}

/**
 * Unlike deleteStoreIcon, this delete icon is fixed at 20 dp and uses the generic cd_delete
 * description.
 */
internal val deleteIconSized: @Composable () -> Unit = {
    Icon(
        Icons.Filled.DeleteOutline,
        contentDescription = stringResource(R.string.cd_delete),
        tint = MaterialTheme.colorScheme.error,
        modifier = Modifier.size(20.dp),
    )
}

internal val gotItLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_got_it))
}

internal val helpTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.help_title))
}

/**
 * The column scrolls on its own, so the help text stays reachable in a dialog shorter than the
 * text. Each category section is tinted with the accent colour its category uses in the theme.
 */
internal val helpContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.help_intro),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The 16 dp gap separates the introduction from the first section.
        Spacer(Modifier.height(16.dp))
        HelpSection(
            icon = Icons.Filled.Notifications,
            tint = MaterialTheme.colorScheme.primary,
            title = stringResource(R.string.help_common_title),
            body = stringResource(R.string.help_common_body),
        )
        HelpSection(
            icon = Icons.Filled.Repeat,
            tint = habitAccent,
            title = stringResource(R.string.category_habit),
            body = stringResource(R.string.help_habit_body),
        )
        HelpSection(
            icon = Icons.Filled.PushPin,
            tint = backlogAccent,
            title = stringResource(R.string.category_backlog),
            body = stringResource(R.string.help_backlog_body),
        )
        // The persona note sits between the backlog and appointment sections, so it reads as a
        // remark on the categories above it.
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.help_persona_note),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        HelpSection(
            icon = Icons.Filled.Event,
            tint = appointmentAccent,
            title = stringResource(R.string.category_appointment),
            body = stringResource(R.string.help_appointment_body),
        )
        HelpSection(
            icon = Icons.Filled.ShoppingCart,
            tint = shoppingAccent,
            title = stringResource(R.string.category_shopping),
            body = stringResource(R.string.help_shopping_body),
        )
        HelpSection(
            icon = Icons.Filled.Notes,
            tint = memoAccent,
            title = stringResource(R.string.category_memo),
            body = stringResource(R.string.help_memo_body),
        )
        Spacer(Modifier.height(12.dp))
        // The closing hint uses the same muted style as the persona note, keeping both apart from
        // the section bodies.
        Text(
            stringResource(R.string.help_test_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The literal text is not a string resource, so it is not translated with the rest of the UI.
 */
internal val addSamplesLabel: @Composable RowScope.() -> Unit = {
    Text("+ samples")
}

internal val removeSamplesLabel: @Composable RowScope.() -> Unit = {
    Text("− samples")
}

internal val ringtoneChoiceLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.ringtone_choice_label))
}

internal val backupLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.backup_action))
}

internal val restoreLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.restore_action))
}

internal val cloudRestoreCodeHint: @Composable () -> Unit = {
    Text(stringResource(R.string.cloud_restore_code_hint))
}

internal val cloudRestoreLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cloud_restore_action))
}

/**
 * currentPriceLabel is read during composition, so the price appears only after a recomposition
 * that follows StoreBilling having one. Example: null gives the plain subscribe text; a returned
 * label is formatted into the priced string.
 */
internal val subscribeButtonLabel: @Composable RowScope.() -> Unit = {
    val priceLabel = StoreBilling.currentPriceLabel()
    val subscribeLabel =
        if (priceLabel == null) stringResource(R.string.persona_locked_dialog_subscribe)
        else stringResource(R.string.persona_locked_dialog_subscribe_priced, priceLabel)
    Text(subscribeLabel)
}

internal val premiumRestoreLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.premium_restore_action))
}

internal val privacyPolicyLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.settings_privacy_policy),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val demoDialogTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.demo_dialog_title))
}

internal val demoTodoTitleLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.demo_todo_title_label))
}

/**
 * This asks for the ONETIME product's price. The elvis fallback fires only when that price is
 * null, because stringResource itself does not return null.
 */
internal val premiumOnetimeButton: @Composable RowScope.() -> Unit = {
    val purchaseLabel =
        StoreBilling.currentPriceLabel(PremiumProduct.ONETIME)
            ?.let { stringResource(R.string.premium_onetime_button_priced, it) }
            ?: stringResource(R.string.premium_onetime_button)
    Text(purchaseLabel)
}

/**
 * The literal "<" and ">" symbols are not resources, so they look the same in every locale.
 */
internal val previousSymbolLabel: @Composable RowScope.() -> Unit = {
    Text("<")
}

internal val nextSymbolLabel: @Composable RowScope.() -> Unit = {
    Text(">")
}

internal val selectYearMonthLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.select_year_month))
}

internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_delete), color = MaterialTheme.colorScheme.error)
}

internal val deleteConfirmTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.delete_confirm_title))
}

internal val deleteConfirmBody: @Composable () -> Unit = {
    Text(stringResource(R.string.delete_confirm_body))
}

internal val shareLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.cd_share))
}

/**
 * With a null description the icon gives accessibility services no label of its own; any spoken
 * name must come from accompanying text.
 */
internal val shareIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Share, contentDescription = null)
}

internal val deleteMenuLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.cd_delete), color = MaterialTheme.colorScheme.error)
}

/**
 * Same as deleteStoreIcon but with no description, so like shareIcon it contributes no label to
 * accessibility services.
 */
internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.DeleteOutline,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error,
    )
}

internal val shareIncludeAppNo: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.share_include_app_no))
}

internal val shareIncludeAppTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.share_include_app_title))
}

internal val shareIncludeAppBody: @Composable () -> Unit = {
    Text(stringResource(R.string.share_include_app_body))
}

internal val todoContentHint: @Composable () -> Unit = {
    Text(stringResource(R.string.todo_content_hint))
}

/**
 * No tint is passed, so the lock takes the surrounding LocalContentColor. Its description still
 * announces the locked state.
 */
internal val personaLockedBadge: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Lock,
        contentDescription = stringResource(R.string.persona_locked_badge),
        modifier = Modifier.size(18.dp),
    )
}

internal val personaLockedDialogCancel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.persona_locked_dialog_cancel))
}

internal val personaLockedDialogTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.persona_locked_dialog_title))
}
