/*
 * Loads screenshot sample data for a language on the IO dispatcher, suspending the caller until
 * loading completes.
 */
package com.fenmerel.app.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** IO ディスパッチャでサンプルデータをロードする */
internal suspend fun loadScreenshotSamplesOnIo(context: Context, lang: String) = withContext(Dispatchers.IO) {
    loadScreenshotSamples(context, lang)
}
