/*
 * Runs the jobs that reach the app's voice server and cloud backup against a local server that
 * build/test.sh starts, so these tests need that server running. A voice preview, a habit voice
 * prepared by broadcast, and a backup with restore by code are each judged by their effects: a
 * cached WAV file, a caption file, or the rows the DAO returns.
 */
package com.fenmerel.app.network

import android.content.Intent
import com.fenmerel.app.AppRule
import com.fenmerel.app.R
import com.fenmerel.app.data.AppDatabase
import com.fenmerel.app.data.SupabaseBackup
import com.fenmerel.app.data.TodoCategory
import com.fenmerel.app.data.TodoItem
import com.fenmerel.app.notification.AppSettings
import com.fenmerel.app.notification.PrepareVoiceReceiver
import com.fenmerel.app.notification.VoiceCache
import com.fenmerel.app.ui.TodoViewModel
import com.fenmerel.app.waitUntil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs that reach the TTS relay and the cloud backup: against the stand-in build/test.sh starts. */
@RunWith(RobolectricTestRunner::class)
class ServerStandInTest {
    @get:Rule val appRule = AppRule()
    private val dao get() = AppDatabase.getInstance(appRule.app).todoDao()

    /**
     * Requires RIFF at bytes 0 to 3 and WAVE at bytes 8 to 11, and more than 44 bytes, so there is
     * data after a standard 44-byte WAV header.
     */
    private fun File.isWave() = exists() && readBytes().let {
        it.size > 44 && String(it, 0, 4) == "RIFF" && String(it, 8, 4) == "WAVE"
    }

    @Test
    fun voicePreviewFetchesAPlayableVoice() {
        val app = appRule.app
        // The toast appears at once, while the voice itself arrives later from another thread.
        TodoViewModel(app).testVoice(null)
        assertEquals(app.getString(R.string.voice_generating_toast), ShadowToast.getTextOfLatestToast())
        // The preview voice is cached under id 0, so the test waits on that file.
        val file = VoiceCache.fileFor(app, 0L)
        // Runs the main looper until the file is a full WAV, failing after the default 15 seconds.
        waitUntil { file.isWave() }
    }

    @Test
    fun prepareVoiceReceiverCachesAHabitsVoiceAndCaption() {
        val app = appRule.app
        // A Korean-only persona for an English user: Korean voice with an English caption.
        AppSettings.setAppLanguage(app, "en")
        AppSettings.unlockPremiumFor24Hours(app)
        val id = runBlocking {
            // The habit gets a daily time of 7:00 and a persona; the receiver is then sent the new
            // row's id.
            dao.insert(TodoItem(title = "Run", category = TodoCategory.HABIT, dailyTimeMinutes = 7 * 60, persona = "king"))
        }
        app.sendBroadcast(Intent(app, PrepareVoiceReceiver::class.java).putExtra("item_id", id))
        // Waits for the caption file, then requires the voice file to be a WAV and the caption to
        // contain the habit's title.
        waitUntil { VoiceCache.captionFileFor(app, id).exists() }
        assertTrue(VoiceCache.fileFor(app, id).isWave())
        assertTrue("Run" in VoiceCache.captionFileFor(app, id).readText())
    }

    @Test
    fun cloudBackupRestoresByItsCodeOnly() = runBlocking {
        val app = appRule.app
        dao.insert(TodoItem(title = "Saved", category = TodoCategory.MEMO))
        // autoBackup runs on the IO dispatcher and must also record a backup time above zero.
        assertTrue(withContext(Dispatchers.IO) { SupabaseBackup.autoBackup(app) })
        assertTrue(AppSettings.lastCloudBackupAtMillis(app) > 0)
        val code = SupabaseBackup.backupCode(app)
        dao.insert(TodoItem(title = "Later", category = TodoCategory.MEMO))

        // A wrong code gives false and leaves both memos in place.
        assertFalse(SupabaseBackup.restore(app, "WRONGCODE234"))
        assertEquals(2, dao.getByCategory(TodoCategory.MEMO).first().size)
        // The lowercased code still restores, so code matching ignores case; only the memo saved
        // before the backup remains.
        assertTrue(SupabaseBackup.restore(app, code.lowercase()))
        assertEquals(listOf("Saved"), dao.getByCategory(TodoCategory.MEMO).first().map { it.title })
    }
}
