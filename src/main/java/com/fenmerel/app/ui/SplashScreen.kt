/*
 * Shows a full-screen coral splash with a mascot image, the app name and a tagline centered
 * together. It calls onFinished once, after a fixed 900 ms delay.
 */
package com.fenmerel.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.fenmerel.app.R
import com.fenmerel.app.ui.theme.CoralPrimaryLight

import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // The Unit key starts this delay once, when the splash enters composition, and recomposition
    // does not restart it. If the splash leaves composition first, the coroutine is cancelled and
    // onFinished never runs.
    LaunchedEffect(Unit) {
        delay(900)
        onFinished()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(CoralPrimaryLight),
        contentAlignment = Alignment.Center
    ) {
        // The column only wraps its content, so Arrangement.Top just stacks the children. The
        // surrounding Box's Center alignment is what centers the whole group on screen.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // A null contentDescription lets accessibility services skip the mascot as decorative.
            Image(
                painter = painterResource(R.drawable.mascot_splash),
                contentDescription = null,
                modifier = Modifier.size(160.dp)
            )
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.app_name), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.splash_tagline), color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
        }
    }
}
