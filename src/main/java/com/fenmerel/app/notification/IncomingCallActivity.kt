/*
 * Shows a full-screen simulated incoming call for a reminder item. It rings and vibrates until the
 * user answers, declines or leaves, and on answer plays a stored voice file with call-style audio
 * routing. onCreate reads the intent extras, picks a caller label and hosts a Compose screen whose
 * CallState drives both the UI and the flow. After the first voice, a lifecycle-bound coroutine
 * plays escalation lines separated by silent waits and finally sets ENDED. ENDED plays a hang-up
 * tone and then calls finishCall, which undoes ringing, playback, Bluetooth routing and the audio
 * mode, and may reopen MainActivity on the item.
 */
package com.fenmerel.app.notification

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.fenmerel.app.MainActivity
import com.fenmerel.app.R
import com.fenmerel.app.data.AppDatabase
import com.fenmerel.app.data.TodoCategory
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Keeps per-call state in mutable fields that are shared by the Compose callbacks, the escalation
 * coroutine and the lifecycle overrides; the background IO jobs instead capture their own copies
 * of the context and item id.
 */
class IncomingCallActivity : AppCompatActivity() {

    /**
     * Stays -1 when the intent has no "item_id" extra; database updates, voice cleanup and
     * navigation all skip any id at or below 0.
     */
    private var callItemId: Long = -1L
    /**
     * At most one of ringtone and ringtonePlayer is started: ringtone is assigned only when
     * ringtonePlayer ended up null in startRinging.
     */
    private var ringtone: android.media.Ringtone? = null
    private var ringtonePlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var audioManager: AudioManager? = null
    /**
     * Captured in startCallAudio before switching to communication mode, so finishCall can restore
     * it; it keeps this MODE_NORMAL default when the call was never answered.
     */
    private var previousAudioMode: Int = AudioManager.MODE_NORMAL
    /**
     * Set only when Bluetooth routing actually succeeded, so finishCall tears down Bluetooth only
     * when it was set up.
     */
    private var usingBluetoothSco: Boolean = false
    /**
     * Cleared on answer and on decline, so onUserLeaveHint ends the call only while it is still
     * ringing; leaving during an answered call keeps it running.
     */
    private var isRinging: Boolean = true
    /**
     * Null when EXTRA_CATEGORY is absent, which makes navigateToItemInApp do nothing.
     */
    private var callCategory: String? = null
    /**
     * finishCall can run more than once (on decline, on ENDED, on hang-up, on leave hint); this
     * flag keeps file deletion to one run.
     */
    private var voiceCleanedUp: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From O_MR1 on, the activity methods show it over the lock screen and wake the display;
        // older versions get the same effect through window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Keeps the display awake for the whole call, which the lock-screen settings above do not
        // do.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        callItemId = intent.getLongExtra("item_id", -1L)
        callCategory = intent.getStringExtra(EXTRA_CATEGORY)
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val personaId = intent.getStringExtra(EXTRA_PERSONA)

        // Looks up a string resource named "persona_" plus the id; getIdentifier returns 0 when no
        // such resource exists, and a null personaId also yields 0.
        val resId = personaId?.let { resources.getIdentifier("persona_$it", "string", packageName) } ?: 0
        // Caller name precedence: the persona string resource, then the label of the matching
        // PERSONAS entry, then the app name when the id is null or matches nothing.
        val caller = when {
            resId != 0 -> getString(resId)
            else -> PERSONAS.firstOrNull { it.id == personaId }?.label
                ?: getString(R.string.app_name)
        }

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Cancels the notification whose id is the item id converted to Int; toInt keeps only the
        // low 32 bits of the Long.
        NotificationManagerCompat.from(this).cancel(callItemId.toInt())

        setContent {
            // The state lives in Compose; the lambdas passed to startEscalationFlow read and write
            // it, so the escalation coroutine can both check and end the call.
            var state by remember { mutableStateOf(CallState.RINGING) }

            // Keyed on Unit, so ringing starts once, when the content first enters composition.
            LaunchedEffect(Unit) {
                startRinging()
            }

            // Re-runs on every state change but acts only on ENDED; the 1200 ms wait lets the 200
            // ms hang-up tone be heard before finishCall restores audio and opens the app.
            LaunchedEffect(state) {
                if (state == CallState.ENDED) {
                    playHangUpTone()
                    delay(1200)
                    finishCall(openApp = true)
                }
            }

            IncomingCallScreen(
                callerName = caller,
                subtitle = title,
                state = state,
                onAnswer = {
                    isRinging = false
                    stopRinging()
                    state = CallState.ANSWERED
                    startCallAudio()
                    val voiceFile = VoiceCache.fileFor(this@IncomingCallActivity, callItemId)
                    if (voiceFile.exists()) {
                        // The completion callback is wrapped in runOnUiThread, so the escalation
                        // flow is started on the main thread, where the Compose state is read and
                        // written.
                        VoicePlayer.play(voiceFile, useCallRouting = true) {
                            runOnUiThread {
                                startEscalationFlow(
                                    personaId = personaId,
                                    getState = { state },
                                    setState = { state = it }
                                )
                            }
                        }
                    } else {
                        // No voice file for this call — end it right away.
                        state = CallState.ENDED
                    }
                },
                onDecline = {
                    isRinging = false
                    stopRinging()
                    if (callItemId > 0) {
                        // Only positive ids reach the database; non-habit items are filtered out
                        // inside the helper.
                        markHabitDeclinedToday(callItemId)
                    }
                    finishCall()
                },
                onHangup = { finishCall(openApp = true) }
            )
        }
    }

    /**
     * Chooses one audio source (a bundled tune, otherwise the system default ringtone) and then
     * starts a repeating vibration, whatever the audio outcome.
     */
    private fun startRinging() {
        // The selected choice decides which bundled tune (or the system default) is
        // used; ALTERNATE picks the next of the two tunes on each call.
        try {
            // The list size is passed to nextRingtoneIndex so the result can index into this
            // two-entry list for ALTERNATE.
            val ringtoneResIds = listOf(R.raw.ringtone, R.raw.ringtone2)
            val selected = AppSettings.selectedRingtoneChoice(this)
            val rawResId = when (selected) {
                AppSettings.RingtoneChoice.SONG1 -> R.raw.ringtone
                AppSettings.RingtoneChoice.SONG2 ->
                    // SONG2 requires persona access; otherwise fall back to the first tune.
                    if (AppSettings.hasPersonaAccess(this)) R.raw.ringtone2 else R.raw.ringtone
                AppSettings.RingtoneChoice.SYSTEM -> null
                AppSettings.RingtoneChoice.ALTERNATE ->
                    ringtoneResIds[AppSettings.nextRingtoneIndex(this, ringtoneResIds.size)]
            }
            // SYSTEM leaves the player null so the RingtoneManager fallback below is used.
            val player = if (rawResId != null) {
                // MediaPlayer.create returns null when it fails, which leaves ringtonePlayer null
                // and triggers the system-ringtone fallback below.
                MediaPlayer.create(this, rawResId)
            } else {
                null
            }
            if (player != null) {
                // create() already prepares the player; just loop + start.
                player.isLooping = true
                player.start()
            }
            ringtonePlayer = player
        } catch (_: Exception) {
            // Any exception here, including one from the settings lookups, also routes to the
            // fallback.
            ringtonePlayer = null
        }

        // Fallback: the system default ringtone, used when no bundled tune was started.
        if (ringtonePlayer == null) {
            try {
                // The user's default ringtone URI; any failure to load or play it is swallowed,
                // leaving only vibration.
                val uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
                ringtone = RingtoneManager.getRingtone(this, uri)
                ringtone?.play()
            } catch (_: Exception) {
            }
        }

        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        // Pattern 0, 700, 500 with repeat index 0 starts at once, vibrates 700 ms, pauses 500 ms
        // and repeats from the start until stopRinging cancels it.
        vibrator?.vibrate(
            VibrationEffect.createWaveform(longArrayOf(0, 700, 500), 0)
        )
    }

    /**
     * Can run repeatedly: the player is released and nulled on the first call, while Ringtone.stop
     * and Vibrator.cancel simply run again each time.
     */
    private fun stopRinging() {
        ringtonePlayer?.let {
            try {
                // stop() only while playing, then release() to free the native player;
                // ringtonePlayer is nulled afterwards even if release threw.
                if (it.isPlaying) it.stop()
                it.release()
            } catch (_: Exception) {
                // Player may already be released — ignore.
            }
        }
        ringtonePlayer = null
        ringtone?.stop()
        vibrator?.cancel()
    }

    private fun startCallAudio() {
        audioManager?.let { am ->
            previousAudioMode = am.mode
            // Communication mode makes playback behave like a call, and the speaker is turned off
            // so the voice goes to the earpiece unless Bluetooth takes over below.
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = false
            routeToBluetoothIfConnected(am)
        }
    }

    /**
     * Routes call audio to a connected Bluetooth headset if one is present, using the
     * API 31+ communication-device model when available and the legacy SCO channel
     * otherwise. No-op when no headset is connected.
     */
    private fun routeToBluetoothIfConnected(am: AudioManager) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31, picks the first available communication device of type Bluetooth
                // SCO; the flag is set only if setCommunicationDevice reports success.
                val bluetoothDevice = am.availableCommunicationDevices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                }
                if (bluetoothDevice != null && am.setCommunicationDevice(bluetoothDevice)) {
                    usingBluetoothSco = true
                }
            } else {
                @Suppress("DEPRECATION")
                if (am.isBluetoothScoAvailableOffCall) {
                    am.startBluetoothSco()
                    am.isBluetoothScoOn = true
                    usingBluetoothSco = true
                }
            }
        } catch (_: Exception) {
            // Audio routing failures must never break the call flow.
        }
    }

    /**
     * Tears down ringing / voice / audio-routing and, if [openApp] is true, brings
     * the app to the foreground on the relevant category screen. [openApp] is true
     * for the end-of-call paths; it is false for the decline path and the
     * [onUserLeaveHint] path.
     */
    private fun finishCall(openApp: Boolean = false) {
        // Order: silence the ringer and voice, schedule file deletion, undo Bluetooth routing,
        // restore the audio mode, optionally open the app, then finish.
        stopRinging()
        VoicePlayer.stop()

        // Runs before routing teardown so file deletion happens on every path, including decline
        // and leave hint.
        cleanupVoiceFile()

        audioManager?.let { am ->
            if (usingBluetoothSco) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        am.clearCommunicationDevice()
                    } else {
                        @Suppress("DEPRECATION")
                        am.stopBluetoothSco()
                        @Suppress("DEPRECATION")
                        am.isBluetoothScoOn = false
                    }
                } catch (_: Exception) {
                    // Already torn down (e.g. headset disconnected mid-call) — ignore.
                }
                // Cleared even when teardown threw, so a later finishCall does not try to tear
                // down again.
                usingBluetoothSco = false
            }
            // Restores the mode saved in startCallAudio; when the call was never answered, that is
            // the MODE_NORMAL default.
            am.mode = previousAudioMode
        }

        if (openApp) {
            navigateToItemInApp()
        }

        // The isFinishing check stops repeated finishCall runs from calling finish() again.
        if (!isFinishing) finish()
    }

    /**
     * Deletes this call's voice file in the background unless VoiceCache considers it
     * reusable. Runs at most once per call.
     */
    private fun cleanupVoiceFile() {
        // Ids at or below 0 have no voice file to clean up; setting the flag first makes later
        // calls return early.
        if (voiceCleanedUp || callItemId <= 0) return
        voiceCleanedUp = true
        val appContext = applicationContext
        val thisItemId = callItemId
        // The IO coroutine captures only the application context and a copy of the id, not the
        // activity, so it can outlive finish().
        CoroutineScope(Dispatchers.IO).launch {
            VoiceCache.deleteIfNotReusable(appContext, thisItemId)
        }
    }

    private fun navigateToItemInApp() {
        // Both a category and a positive item id are required; otherwise no navigation happens.
        val category = callCategory ?: return
        if (callItemId <= 0) return

        try {
            val intent = Intent(this, MainActivity::class.java).apply {
                putExtra("nav_category", category)
                putExtra("nav_item_id", callItemId)
                // NEW_TASK is needed to start MainActivity as a separate task from this
                // lock-screen call activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
        } catch (_: Exception) {
            // Activity may have been destroyed or intent failed - ignore
        }
    }

    private fun playHangUpTone() {
        try {
            // Uses the voice-call stream while the answered call holds communication mode, and the
            // music stream otherwise, so the tone follows the current routing.
            val streamType = if (audioManager?.mode == AudioManager.MODE_IN_COMMUNICATION) {
                AudioManager.STREAM_VOICE_CALL
            } else {
                AudioManager.STREAM_MUSIC
            }
            val toneGenerator = ToneGenerator(streamType, ToneGenerator.MAX_VOLUME)
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_CALLDROP_LITE, 200)
            // The generator is released 300 ms after a 200 ms tone starts, so it is not freed
            // while the tone is still sounding.
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                toneGenerator.release()
            }, 300)
        } catch (_: Exception) {
            // Tone generation failure should not interrupt call flow
        }
    }

    /**
     * Each Triple is (cache step key, spoken line, voice style); list order is playback order, and
     * the keys keep each line's cached audio separate.
     */
    private val escalationSteps = listOf(
        Triple("step1", "왜 말이 없어? 듣고 있는거 맞아?", "nagging"),
        Triple("step2", "진짜 마지막이야, 대답 안하면 끊는다", "furious"),
    )

    /**
     * Plays the escalation steps in turn, each after a [SILENCE_WINDOW_MS] wait, then
     * after one more wait plays the give-up line and ends the call. Re-checks getState()
     * after every suspension point and stops as soon as the call is no longer ANSWERED.
     */
    private fun startEscalationFlow(
        personaId: String?,
        getState: () -> CallState,
        setState: (CallState) -> Unit
    ) {
        // lifecycleScope cancels this coroutine when the activity is destroyed, which also cancels
        // any pending delay or playVoiceSuspend.
        lifecycleScope.launch {
            // With the two steps, an unanswered persona speaks after 4 s, again 4 s after that
            // line finishes, and gives up after another 4 s.
            for ((stepKey, lineText, intensity) in escalationSteps) {
                if (!stepForward(
                        personaId = personaId,
                        stepKey = stepKey,
                        lineText = lineText,
                        intensity = intensity,
                        getState = getState
                    )
                ) {
                    // The call is no longer answered — stop escalating.
                    return@launch
                }
            }

            // One more silence window follows the last step, with state checks before and after so
            // a hang-up during the wait stops the flow.
            if (getState() != CallState.ANSWERED) return@launch
            delay(SILENCE_WINDOW_MS)
            if (getState() != CallState.ANSWERED) return@launch

            // Cache lookup or voice generation runs on the IO dispatcher; a null result skips
            // playback but still ends the call below.
            val giveUpFile = withContext(Dispatchers.IO) {
                EscalationVoiceCache.getOrGenerate(
                    context = this@IncomingCallActivity,
                    personaId = personaId,
                    stepKey = "giveup",
                    text = "됐어, 끊는다",
                    style = "furious"
                )
            }
            if (getState() != CallState.ANSWERED) return@launch
            if (giveUpFile != null) playVoiceSuspend(giveUpFile)
            if (getState() != CallState.ANSWERED) return@launch
            // Setting ENDED hands off to the LaunchedEffect in onCreate, which plays the tone and
            // finishes.
            setState(CallState.ENDED)
        }
    }

    /**
     * Waits the SILENCE_WINDOW_MS window, then (if the call is still answered) plays
     * one escalation step's voice and waits for it to finish. Returns false if the call has
     * already moved on from ANSWERED at any check point, telling the caller to stop the
     * flow entirely.
     */
    private suspend fun stepForward(
        personaId: String?,
        stepKey: String,
        lineText: String,
        intensity: String,
        getState: () -> CallState
    ): Boolean {
        // Checks state before the wait, after the wait, and after the possibly slow cache lookup,
        // so a hang-up at any point stops before more audio plays.
        if (getState() != CallState.ANSWERED) return false
        delay(SILENCE_WINDOW_MS)
        if (getState() != CallState.ANSWERED) return false
        val file = withContext(Dispatchers.IO) {
            EscalationVoiceCache.getOrGenerate(
                context = this@IncomingCallActivity,
                personaId = personaId,
                stepKey = stepKey,
                text = lineText,
                style = intensity
            )
        }
        if (getState() != CallState.ANSWERED) return false
        // A null file skips playback; the step still counts as done if the call is still answered.
        if (file != null) playVoiceSuspend(file)
        return getState() == CallState.ANSWERED
    }

    /**
     * Turns the callback-based VoicePlayer into a suspension; the isActive check avoids resuming a
     * continuation that was already cancelled.
     */
    private suspend fun playVoiceSuspend(file: java.io.File) = suspendCancellableCoroutine<Unit> { cont ->
        // Resumes once VoicePlayer reports that playback has finished.
        VoicePlayer.play(file, useCallRouting = true) {
            if (cont.isActive) cont.resume(Unit)
        }
    }

    /**
     * Runs on an IO coroutine with the application context, so it still completes after the
     * activity finishes.
     */
    private fun markHabitDeclinedToday(itemId: Long) {
        val appContext = applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            val dao = AppDatabase.getInstance(appContext).todoDao()
            val item = dao.getById(itemId) ?: return@launch
            // Missing items and items that are not HABIT are ignored.
            if (item.category != TodoCategory.HABIT) return@launch
            val todayEpochDay = HabitDailyTime.epochDayFor(System.currentTimeMillis())
            dao.updateLastDeclinedEpochDay(itemId, todayEpochDay)
            // A copy with the new decline day is passed to scheduleNext so scheduling sees the
            // update without reloading from the database.
            val updated = item.copy(lastDeclinedEpochDay = todayEpochDay)
            AlarmScheduler.scheduleNext(appContext, updated)
        }
    }

    /**
     * Pressing Home or switching apps while still ringing counts as leaving the call: finishCall
     * runs without opening the app and without marking a decline.
     */
    override fun onUserLeaveHint() {
        if (isRinging) {
            isRinging = false
            finishCall()
        }
        super.onUserLeaveHint()
    }

    /**
     * Runs on every destruction, including ones not preceded by finishCall; it stops ringing and
     * voice and sets the audio mode to MODE_NORMAL.
     */
    override fun onDestroy() {
        stopRinging()
        VoicePlayer.stop()
        audioManager?.mode = AudioManager.MODE_NORMAL
        super.onDestroy()
    }

    companion object {
        const val EXTRA_TITLE = "call_title"
        const val EXTRA_PERSONA = "call_persona"
        const val EXTRA_CATEGORY = "call_category"
        // How long the persona waits before each escalation step and before giving up.
        private const val SILENCE_WINDOW_MS = 4_000L
    }
}

/**
 * Stateless: the header text and the button set depend only on state, and every action goes back
 * through the three callbacks.
 */
@Composable
private fun IncomingCallScreen(
    callerName: String,
    subtitle: String,
    state: CallState,
    onAnswer: () -> Unit,
    onDecline: () -> Unit,
    onHangup: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF17100F))) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(88.dp))
            // The heading switches between the incoming, on-call and ended strings as state moves
            // on.
            val title = when (state) {
                CallState.RINGING -> stringResource(R.string.incoming_call)
                CallState.ANSWERED -> stringResource(R.string.on_call)
                CallState.ENDED -> stringResource(R.string.call_ended)
            }
            Text(title, color = Color(0xFFBBAFAF), style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(12.dp))
            Text(callerName, color = Color(0xFFBBAFAF), style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(14.dp))
            Text(
                text = subtitle,
                color = Color.White,
                style = MaterialTheme.typography.displaySmall,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = stringResource(R.string.app_name),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = stringResource(R.string.call_tagline),
                color = Color(0xFF8C7A7A),
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center,
            )

            // The weighted spacer takes up the leftover height, pushing the buttons to the bottom.
            Spacer(Modifier.weight(1f))

            when (state) {
                CallState.RINGING -> {
                    // One scope, used by both draggable buttons, is remembered inside the RINGING
                    // branch, so leaving RINGING drops it together with any running snap-back
                    // animation.
                    val scope = rememberCoroutineScope()
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 96.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        DraggableCallButton(
                            icon = Icons.Filled.Call,
                            color = Color(0xFF43A047),
                            label = stringResource(R.string.answer_call),
                            dragScope = scope,
                            onConfirm = onAnswer,
                        )
                        DraggableCallButton(
                            icon = Icons.Filled.CallEnd,
                            color = Color(0xFFE53935),
                            label = stringResource(R.string.decline_call),
                            dragScope = scope,
                            onConfirm = onDecline,
                        )
                    }
                }
                CallState.ANSWERED -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 56.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CallButton(
                            icon = Icons.Filled.CallEnd,
                            color = Color(0xFFE53935),
                            label = stringResource(R.string.hangup_call),
                            onClick = onHangup,
                        )
                    }
                }
                // No buttons in ENDED, so the 1200 ms before finishing takes no input.
                CallState.ENDED -> {
                }
            }
        }
    }
}

/**
 * Confirms on a tap or on a drag far enough in any direction, moving the circle with the finger
 * and springing it back on release.
 */
@Composable
private fun DraggableCallButton(
    icon: ImageVector,
    color: Color,
    label: String,
    dragScope: CoroutineScope,
    onConfirm: () -> Unit,
) {
    // Offset in pixels, applied through the offset modifier and reset to zero after each gesture.
    val offset = remember { Animatable(Offset.Zero, Offset.VectorConverter) }

    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Box(
            modifier = Modifier
                .offset { IntOffset(offset.value.x.roundToInt(), offset.value.y.roundToInt()) }
                .size(64.dp)
                .background(color, CircleShape)
                .pointerInput(Unit) {
                    // Example at density 2: maxDragPx 180, thresholdPx 81, tapSlopPx 24; releasing
                    // at distance 20 confirms as a tap, 50 does nothing, 100 confirms.
                    val maxDragPx = 90.dp.toPx()
                    val thresholdPx = maxDragPx * 0.45f
                    val tapSlopPx = 12.dp.toPx()

                    awaitEachGesture {
                        val down = awaitFirstDown()
                        var totalDrag = Offset.Zero
                        while (true) {
                            val event = awaitPointerEvent()
                            // If the first pointer is no longer in the event, the gesture ends as
                            // if released, and the distance check below still runs.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) {
                                change.consume()
                                break
                            }
                            val delta = change.positionChange()
                            totalDrag = Offset(
                                totalDrag.x + delta.x,
                                totalDrag.y + delta.y,
                            )
                            // Clamping each axis separately limits travel to a square, so a
                            // diagonal drag can reach about 127 dp from the start.
                            totalDrag = Offset(
                                totalDrag.x.coerceIn(-maxDragPx, maxDragPx),
                                totalDrag.y.coerceIn(-maxDragPx, maxDragPx),
                            )
                            // snapTo is a suspend function, so it is launched in the shared scope
                            // instead of running inside the pointer loop.
                            dragScope.launch { offset.snapTo(totalDrag) }
                            change.consume()
                        }

                        // A tap or a drag past the threshold confirms; a short drag does not.
                        val distance = totalDrag.getDistance()
                        // Only distances between the tap slop and the threshold, a hesitant
                        // partial drag, are ignored.
                        if (distance <= tapSlopPx || distance >= thresholdPx) {
                            onConfirm()
                        }

                        // Springs back after every gesture, whether or not it confirmed.
                        dragScope.launch {
                            offset.animateTo(Offset.Zero, animationSpec = spring())
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(28.dp),
                tint = Color.White,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * A plain click button without the drag gesture, used only for hang-up while ANSWERED.
 */
@Composable
private fun CallButton(icon: ImageVector, color: Color, label: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(64.dp)
                .background(color, CircleShape),
        ) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(28.dp), tint = Color.White)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}
