/*
 * Drives MainActivity's dialogs end to end under Robolectric: help, settings, sample data, file
 * backup and restore, purchases, the demo call and the permission dialog. The AppRule is wrapped
 * so it reads each test's method name, and it runs as the outer rule (order 0), so its setup is
 * done before the compose rule launches the activity. Helpers wait on Compose semantics nodes, and
 * waitFor also idles the main looper between polls. Results are checked where they land, not just
 * on screen: AppSettings, the DAO, started intents and toasts.
 */
package com.fenmerel.app.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.fenmerel.app.AppRule
import com.fenmerel.app.MainActivity
import com.fenmerel.app.R
import com.fenmerel.app.data.AppDatabase
import com.fenmerel.app.data.TodoCategory
import com.fenmerel.app.data.TodoItem
import com.fenmerel.app.notification.AppSettings
import com.fenmerel.app.notification.IncomingCallActivity
import com.fenmerel.app.notification.VoiceCache
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class MainScreenDialogsTest {
    // Only the permission test starts without the alarm permissions, so MainActivity opens that dialog.
    @get:Rule(order = 0)
    val appRule = TestRule { base, d -> AppRule(permissionsReady = !d.methodName.startsWith("permission")).apply(base, d) }
    /**
     * Launches MainActivity before each test body, inside the AppRule setup above.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val dao get() = AppDatabase.getInstance(app).todoDao()

    // Idles the main looper too: the dialogs finish their work on Dispatchers.Main.
    private fun waitFor(millis: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(millis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Polls for at least one node with exactly this text. Compose's waitUntil throws on timeout,
     * so a text that never appears fails the test here.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The settings entry is an icon with a content description. The dialog counts as open once its
     * permission-check row is shown.
     */
    private fun openSettings() {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Settings").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Settings").performClick()
        waitForText("Check notification permissions")
    }

    /**
     * onNodeWithText needs exactly one match, so each label clicked through this helper must be
     * unique on screen. Scrolling first reaches rows lower down in the settings dialog.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Sorting makes comparisons ignore the order the DAO returns rows in.
     */
    private fun titles() = runBlocking { dao.getAllActive().map { it.title }.sorted() }

    @Test
    fun helpShowsSectionsAndCloses() {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Help").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Help").performClick()
        // The body text comes from resources, so this finds the shopping section in whatever
        // language the resources resolve to. Scrolling to it proves it is rendered inside the
        // dialog.
        compose.onNodeWithText(app.getString(R.string.help_shopping_body)).performScrollTo()
        compose.onNodeWithText("Got it").performClick()
        // The dialog counts as closed once no "Got it" node is left.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Got it").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun settingsChangesAreWhatAppSettingsReads() {
        openSettings()
        // Each toggle is clicked once, and the asserts below expect call style off and the cute
        // sound on afterwards.
        click("Ring like a call")
        click("Cute sound for come-back nudges")
        // Picking "Tune 2" is stored as RingtoneChoice.SONG2, checked below.
        click("Ringtone")
        compose.onNodeWithText("Tune 2").performClick()
        // Sets the start to 07:00 (420 minutes) while the end is still 20:00. They differ, so no
        // warning may be shown yet.
        click("06:00")
        compose.onNodeWithContentDescription("7 hours").performClick()
        compose.onNodeWithText("OK").performClick()
        assertTrue(compose.onAllNodesWithText("Start and end are the same, so there are no quiet hours.").fetchSemanticsNodes().isEmpty())
        // Now the end is also set to 07:00, so start equals end (420 = 420) and the warning must
        // appear.
        click("20:00")
        compose.onNodeWithContentDescription("7 hours").performClick()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Start and end are the same, so there are no quiet hours.").assertExists()
        click("Language")
        // onLast picks the last of the nodes labelled "English", because the label can match more
        // than one node in the language picker.
        compose.onAllNodesWithText("English").onLast().performClick()
        // Lets the language change settle before AppSettings and AppCompatDelegate are read.
        compose.waitForIdle()

        assertFalse(AppSettings.isCallStyleEnabled(app))
        assertTrue(AppSettings.isReengagementCuteSoundEnabled(app))
        assertEquals(AppSettings.RingtoneChoice.SONG2, AppSettings.selectedRingtoneChoice(app))
        assertEquals(7 * 60, AppSettings.quietStartMinutes(app))
        assertEquals(7 * 60, AppSettings.quietEndMinutes(app))
        assertEquals("en", AppSettings.getAppLanguage(app))
        // The stored language and the locale AppCompatDelegate applies must agree.
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())

        // The notification check opens the permission dialog over the settings.
        click("Check notification permissions")
        waitForText("Let reminders ring")
    }

    @Test
    fun samplesAddThenRemoveKeepsOwnItems() {
        // This row exists before the samples are loaded, and it must survive their removal.
        runBlocking { dao.insert(TodoItem(title = "My own task", category = TodoCategory.BACKLOG)) }
        openSettings()
        click("+ samples")
        // The load records its ids last; removing earlier would find none to remove.
        waitFor { app.getSharedPreferences("screenshot_samples", Context.MODE_PRIVATE).contains("ids") }
        // More than one active title means rows were added beyond the user's own task.
        assertTrue(titles().size > 1)
        click("− samples")
        // waitFor idles the main looper, so the removal running on Dispatchers.Main can finish
        // while this polls.
        waitFor { titles() == listOf("My own task") }
    }

    @Test
    fun fileBackupThenRestoreBringsBackTheRows() {
        runBlocking { dao.insert(TodoItem(title = "Keep me", category = TodoCategory.MEMO)) }
        // A content Uri backed by a file: file:// streams need java.io opened to Robolectric.
        val file = File(app.cacheDir, "backup-test.db")
        val uri = Uri.parse("content://test/backup.db")
        shadowOf(app.contentResolver).registerOutputStream(uri, FileOutputStream(file))
        openSettings()
        click("Back up to a file")
        compose.waitForIdle()
        // The button starts a create-document request for a result; receiveResult answers it with
        // the Uri as if a location had been picked.
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { ShadowToast.getTextOfLatestToast() == "Backup saved." }

        // Clearing every active row means only the restore can bring "Keep me" back.
        runBlocking { dao.getAllActive().forEach { dao.delete(it) } }
        assertTrue(titles().isEmpty())
        // Reads back the same file the backup just wrote.
        shadowOf(app.contentResolver).registerInputStream(uri, FileInputStream(file))
        // Calls restoreDataFile directly rather than through the dialog; true means the restore
        // reported success.
        assertTrue(restoreDataFile(app, uri))
        assertEquals(listOf("Keep me"), titles())
    }

    @Test
    fun purchasesWithoutAStoreReportUnavailable() {
        openSettings()
        // Scrolling to the notice shows that the no-store state is displayed before the buttons
        // are tried.
        compose.onNodeWithText("Purchases need the app from a store.").performScrollTo()
        click("Subscribe")
        assertEquals("Purchases aren't available right now.", ShadowToast.getTextOfLatestToast())
        click("Buy once")
        // "Buy once" must also show a toast, so two toasts exist by now; only the count is
        // checked, not its text.
        assertEquals(2, ShadowToast.shownToastCount())
        click("Restore purchases")
        assertEquals("No purchases found.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun demoCallOpensIncomingCall() {
        openSettings()
        click("Demo call")
        // The demo call form opens with this title filled in.
        compose.onNodeWithText("Do the dishes").assertExists()
        compose.onNodeWithText("Furious").performClick()
        compose.onNodeWithText("Call me now").performClick()
        // Waits up to 30 seconds for the started activity. waitFor idles the main looper, so the
        // work posted after the tap can run.
        waitFor(30_000) { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, intent.component?.className)
        // The demo call uses item id 0, and the voice file checked below is looked up by the same
        // id.
        assertEquals(0L, intent.getLongExtra("item_id", -1L))
        assertEquals("Do the dishes", intent.getStringExtra(IncomingCallActivity.EXTRA_TITLE))
        assertEquals("mom", intent.getStringExtra(IncomingCallActivity.EXTRA_PERSONA))
        // A non-empty voice file for id 0 shows the voice was prepared before the call screen was
        // started.
        assertTrue(VoiceCache.fileFor(app, 0L).length() > 0)
    }

    @Test
    fun permissionDialogListsChecksAndRereadsOnResume() {
        waitForText("Let reminders ring")
        listOf("Notifications", "Full-screen alerts", "Exact alarms", "No battery limits").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // Counted now so the recheck below can expect exactly one fewer "Turn on" button.
        val turnOn = compose.onAllNodesWithText("Turn on").fetchSemanticsNodes().size
        // Battery is the last check and is off here.
        compose.onAllNodesWithText("Turn on").onLast().performScrollTo().performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
        // The battery request names this app's package in its data Uri.
        assertEquals("package:${app.packageName}", started.dataString)

        // Makes PowerManager report the app as exempt from battery optimization, as if the system
        // screen had granted it.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Dropping to STARTED and back to RESUMED runs onPause and onResume, which is when the
        // dialog reads the checks again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Turn on").fetchSemanticsNodes().size == turnOn - 1 }

        compose.onNodeWithText("Done").performClick()
        // The dialog counts as closed once its title is gone.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Let reminders ring").fetchSemanticsNodes().isEmpty() }
    }
}
