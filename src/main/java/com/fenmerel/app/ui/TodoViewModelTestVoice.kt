/*
 * Shows a generating toast and fetches a sample voice file off the main thread, then either plays
 * it or shows a longer failure toast.
 */
package com.fenmerel.app.ui

import android.app.Application
import android.widget.Toast
import com.fenmerel.app.R
import com.fenmerel.app.notification.VoicePlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TodoViewModel.testVoice(app: Application, persona: String?) {
    Toast.makeText(app, app.getString(R.string.voice_generating_toast),
        Toast.LENGTH_SHORT).show()
    // A null result from the fetch takes the failure branch instead of playback.
    val file = withContext(Dispatchers.IO) { testVoiceFile(app, persona) }
    if (file != null) {
        VoicePlayer.play(file)
    } else {
        Toast.makeText(app, app.getString(R.string.voice_generate_failed_toast),
            Toast.LENGTH_LONG).show()
    }
}
