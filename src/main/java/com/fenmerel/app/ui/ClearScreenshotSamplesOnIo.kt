/*
 * Moves the screenshot sample clear onto the IO dispatcher and suspends until it finishes.
 */
package com.fenmerel.app.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearScreenshotSamplesOnIo(context: Context) = withContext(Dispatchers.IO) {
    clearScreenshotSamples(context)
}
