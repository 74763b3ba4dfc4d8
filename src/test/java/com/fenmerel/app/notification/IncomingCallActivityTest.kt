/*
 * Drives the incoming-call screen from launch to hang-up. The test copies a playable file into the
 * voice cache for a backlog item, registers it with ShadowMediaPlayer and records every
 * MediaPlayer created. It answers the call and checks that the cached voice plays with the audio
 * mode set to in-communication. It then hangs up and checks that the activity finishes, starts
 * MainActivity with the item's id, and returns the audio mode to normal. The empty compose rule
 * attaches to the activity that ActivityScenario launches.
 */
package com.fenmerel.app.notification

import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.fenmerel.app.AppRule
import com.fenmerel.app.MainActivity
import com.fenmerel.app.R
import com.fenmerel.app.data.AppDatabase
import com.fenmerel.app.data.TodoCategory
import com.fenmerel.app.data.TodoItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: the call screen's controls sit below 470dp.
@Config(qualifiers = "w411dp-h891dp")
class IncomingCallActivityTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun answeredCallPlaysTheCachedVoiceThenHangsUpIntoTheApp() {
        val app = appRule.app
        val id = runBlocking {
            // The item id keys both the voice cache file and the id that MainActivity must receive
            // at the end.
            AppDatabase.getInstance(app).todoDao().insert(TodoItem(title = "Taxes", category = TodoCategory.BACKLOG))
        }
        val voice = VoiceCache.fileFor(app, id)
        // Copies the bundled ringtone into the voice cache file so that a real file exists at the
        // path the activity reads.
        app.resources.openRawResource(R.raw.ringtone).use { input -> voice.outputStream().use { input.copyTo(it) } }
        // ShadowMediaPlayer fails to prepare a source it has no media info for; this gives the
        // voice a 60,000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.absolutePath), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val players = mutableListOf<MediaPlayer>()
        // Every player is collected, the ringtone's included, so the voice player is picked out by
        // its data source below.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }

        // The extras carry what the call screen shows; the persona key selects the caller name
        // checked below.
        val intent = Intent(app, IncomingCallActivity::class.java)
            .putExtra("item_id", id)
            .putExtra(IncomingCallActivity.EXTRA_TITLE, "Taxes")
            .putExtra(IncomingCallActivity.EXTRA_PERSONA, "dad")
            .putExtra(IncomingCallActivity.EXTRA_CATEGORY, TodoCategory.BACKLOG.name)
        ActivityScenario.launch<IncomingCallActivity>(intent).use { scenario ->
            compose.onNodeWithText(app.getString(R.string.incoming_call)).assertExists()
            compose.onNodeWithText(app.getString(R.string.persona_dad)).assertExists()
            // Answering switches the screen to its on-call state and starts the cached voice.
            compose.onNodeWithContentDescription(app.getString(R.string.answer_call)).performClick()
            compose.onNodeWithText(app.getString(R.string.on_call)).assertExists()

            // The cached voice plays on the call route.
            val voicePlayer = players.single { shadowOf(it).dataSource == DataSource.toDataSource(voice.absolutePath) }
            assertTrue(voicePlayer.isPlaying)
            // In-communication mode routes the voice through the call audio path.
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, app.getSystemService(AudioManager::class.java).mode)

            compose.onNodeWithContentDescription(app.getString(R.string.hangup_call)).performClick()
            scenario.onActivity { activity ->
                assertTrue(activity.isFinishing)
                // The shadow records the intent the activity started on hang-up.
                val next = shadowOf(activity).nextStartedActivity
                assertEquals(MainActivity::class.java.name, next.component!!.className)
                // A default of -1 makes a missing extra fail the check rather than match.
                assertEquals(id, next.getLongExtra(MainActivity.EXTRA_NAV_ITEM_ID, -1))
            }
            // Hang-up must restore the normal audio mode, or other apps would stay on the call
            // route.
            assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager::class.java).mode)
        }
    }
}
