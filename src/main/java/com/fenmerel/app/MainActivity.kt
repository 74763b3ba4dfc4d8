/*
 * Hosts the app's Compose UI. On creation it starts ads, billing and the UpdateCheckWorker and
 * ReEngagementCheckWorker schedules, then shows a splash screen followed by MainScreen, with a
 * permission dialog on top when notification readiness is incomplete. Intents arriving at launch
 * or through onNewIntent pass through handleNotificationIntent, which turns them into a one-shot
 * navRequest held in Compose state. MainScreen can clear that request through
 * onNavRequestConsumed.
 */
package com.fenmerel.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.google.android.gms.ads.MobileAds
import com.fenmerel.app.data.TodoCategory
import com.fenmerel.app.notification.ReEngagementCheckWorker
import com.fenmerel.app.ui.MainScreen
import com.fenmerel.app.ui.NotificationReadiness
import com.fenmerel.app.ui.PermissionSetupDialog
import com.fenmerel.app.ui.RewardedAdManager
import com.fenmerel.app.ui.SplashScreen
import com.fenmerel.app.ui.StoreBilling
import com.fenmerel.app.ui.TodoViewModel
import com.fenmerel.app.ui.theme.FenmeRelTheme
import com.fenmerel.app.update.UpdateCheckWorker

class MainActivity : AppCompatActivity() {

    private val viewModel: TodoViewModel by viewModels()

    // Intent で渡された遷移先 (category, item id)。
    // 一度きりの指示で、消費後は null に戻す。
    private var navRequest: Pair<TodoCategory, Long>? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MobileAds.initialize(this)
        RewardedAdManager.preload(this)
        StoreBilling.init(this)
        UpdateCheckWorker.schedule(this)
        ReEngagementCheckWorker.schedule(this)

        // Read before setContent so the first composition already receives any navigation request.
        // A recreated Activity still holds the Intent whose request was already consumed, so it is
        // read only on a fresh start.
        if (savedInstanceState == null) handleNotificationIntent(intent)
        // Computed once for each Activity instance, so the dialog reflects readiness at creation
        // time.
        val needsPermissionSetup = !NotificationReadiness.allOn(this)

        setContent {
            FenmeRelTheme {
                var showSplash by remember { mutableStateOf(true) }
                var showPermissionSetup by remember { mutableStateOf(needsPermissionSetup) }
                // MainScreen is composed only after the splash calls onFinished.
                if (showSplash) {
                    SplashScreen(onFinished = { showSplash = false })
                } else {
                    // 権限が揃っていなければ本体 UI の上に権限案内ダイアログを出す
                    MainScreen(
                        viewModel = viewModel,
                        navRequest = navRequest,
                        onNavRequestConsumed = { navRequest = null }
                    )
                    if (showPermissionSetup) {
                        PermissionSetupDialog(onDismiss = { showPermissionSetup = false })
                    }
                }
            }
        }
    }

    // 既存の Activity に新しい Intent が届いた時も遷移指示を取り出す
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored Intent, so later reads of intent see this one rather than the launch
        // Intent.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    private fun handleNotificationIntent(intent: Intent) {
        val itemId = intent.getLongExtra(EXTRA_NAV_ITEM_ID, -1L)
        val categoryName = intent.getStringExtra(EXTRA_NAV_CATEGORY) ?: return
        if (itemId <= 0L) return
        // valueOf throws for an unknown name, and runCatching turns that into null, so a bad extra
        // is ignored.
        val category = runCatching { TodoCategory.valueOf(categoryName) }.getOrNull() ?: return
        // Writing this state-backed property recomposes MainScreen. A newer request replaces one
        // not yet consumed.
        navRequest = category to itemId
    }

    companion object {
        /**
         * Senders must put both extras, because an Intent with only one of them is ignored.
         */
        const val EXTRA_NAV_ITEM_ID = "nav_item_id"
        const val EXTRA_NAV_CATEGORY = "nav_category"
    }
}
