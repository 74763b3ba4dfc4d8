/*
 * Loads screenshot sample data for the given language code by delegating to ScreenshotSamples.
 */
package com.fenmerel.app.ui

import android.content.Context
import com.fenmerel.app.data.ScreenshotSamples

/** スクリーンショット用サンプルデータを指定言語でロードする */
internal suspend fun loadScreenshotSamples(context: Context, lang: String) {
    ScreenshotSamples.load(context, lang)
}
