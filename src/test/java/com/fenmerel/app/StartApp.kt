package com.fenmerel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as Android does, in its host Robolectric: the launcher activity the manifest
 * names, with the app's own resources and theme. Run by build/start.sh, not by the test suite.
 * After the splash it saves the main screen as target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner::class)
// A phone-sized screen for the screenshot.
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val appRule = AppRule()

    @Test
    fun start() {
        val app = appRule.app
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<androidx.appcompat.app.AppCompatActivity>(launch).use { scenario ->
            // The splash waits 900 ms of real time; the looper's clock moves along with it.
            repeat(25) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File("target/screenshots/main.png").apply { parentFile!!.mkdirs() }
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Main screen saved to ${out.absolutePath}")
            }
        }
    }
}
