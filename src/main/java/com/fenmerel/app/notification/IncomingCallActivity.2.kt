package com.fenmerel.app.notification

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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.fenmerel.app.R
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
            // The when covers every CallState value, so adding a state means adding a title here.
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

            // The weight takes up the remaining height, so the controls sit at the bottom of the
            // screen.
            Spacer(Modifier.weight(1f))

            when (state) {
                CallState.RINGING -> {
                    // Both ringing buttons share this scope. It is cancelled once the state leaves
                    // RINGING, which stops any snap or spring-back still running.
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
                        // Hang-up is a plain click; only the ringing buttons use drag
                        // confirmation.
                        CallButton(
                            icon = Icons.Filled.CallEnd,
                            color = Color(0xFFE53935),
                            label = stringResource(R.string.hangup_call),
                            onClick = onHangup,
                        )
                    }
                }
                // An ended call shows no controls.
                CallState.ENDED -> {
                }
            }
        }
    }
}

@Composable
private fun DraggableCallButton(
    icon: ImageVector,
    color: Color,
    label: String,
    dragScope: CoroutineScope,
    onConfirm: () -> Unit,
) {
    // Each button keeps its own offset, which survives recomposition while this button stays
    // composed.
    val offset = remember { Animatable(Offset.Zero, Offset.VectorConverter) }

    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Box(
            modifier = Modifier
                .offset { IntOffset(offset.value.x.roundToInt(), offset.value.y.roundToInt()) }
                .size(64.dp)
                .background(color, CircleShape)
                .pointerInput(Unit) {
                    // Pixel values depend on density, so they are computed inside the pointer
                    // scope rather than at composition.
                    val maxDragPx = 90.dp.toPx()
                    val thresholdPx = maxDragPx * 0.45f
                    val tapSlopPx = 12.dp.toPx()

                    awaitEachGesture {
                        // Only the first pointer of each gesture is tracked; other fingers are
                        // ignored.
                        val down = awaitFirstDown()
                        var totalDrag = Offset.Zero
                        while (true) {
                            val event = awaitPointerEvent()
                            // If the first pointer is missing from the event, the loop ends and
                            // the release check below runs on the drag gathered so far.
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
                            // Each axis is clamped separately, and the running total is clamped
                            // rather than the raw finger path. Dragging back from the limit
                            // therefore moves the button at once.
                            totalDrag = Offset(
                                totalDrag.x.coerceIn(-maxDragPx, maxDragPx),
                                totalDrag.y.coerceIn(-maxDragPx, maxDragPx),
                            )
                            // snapTo suspends, so it runs in the shared scope instead of blocking
                            // pointer handling.
                            dragScope.launch { offset.snapTo(totalDrag) }
                            change.consume()
                        }

                        // A tap or a drag past the threshold confirms; a short drag does not.
                        val distance = totalDrag.getDistance()
                        // With 90 dp of travel the threshold is 40.5 dp and the tap slop 12 dp, so
                        // a release between those distances does nothing. Distance is measured on
                        // the clamped total, so it can reach about 127 dp on a diagonal.
                        if (distance <= tapSlopPx || distance >= thresholdPx) {
                            onConfirm()
                        }

                        // The button springs back to centre after every gesture, whether it
                        // confirmed or not.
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
