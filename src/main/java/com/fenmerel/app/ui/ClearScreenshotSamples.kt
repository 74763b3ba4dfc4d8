/*
 * Discards screenshot sample data by delegating to ScreenshotSamples.clear.
 */
package com.fenmerel.app.ui

import android.content.Context
import com.fenmerel.app.data.ScreenshotSamples

/** サンプルデータを破棄する */
internal suspend fun clearScreenshotSamples(context: Context) {
    ScreenshotSamples.clear(context)
}
