package com.fenmerel.app

import android.app.Application
import android.os.Looper
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.fenmerel.app.data.AppDatabase
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * What the app's start-up provider does on a device (Robolectric runs no providers): WorkManager
 * is initialised. With [permissionsReady] the four alarm permissions are granted, so MainActivity
 * opens without the permission dialog. The shared database is closed after each test.
 */
class AppRule(private val permissionsReady: Boolean = true) : TestRule {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            WorkManagerTestInitHelper.initializeTestWorkManager(
                app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
            )
            if (permissionsReady) {
                ShadowAlarmManager.setCanScheduleExactAlarms(true)
                shadowOf(app.getSystemService(PowerManager::class.java))
                    .setIgnoringBatteryOptimizations(app.packageName, true)
            }
            try {
                base.evaluate()
            } finally {
                AppDatabase.closeInstance()
            }
        }
    }
}

/**
 * Runs [block] while the stand-in server (stubs/server/stub_server.py) reports [updateVersionCode]
 * on 18732, the update address of the test build, where nothing else serves.
 */
fun <T> withUpdateServer(updateVersionCode: Int, block: () -> T): T {
    val log = File.createTempFile("stub", ".log")
    val process = ProcessBuilder(
        "python3", "stubs/server/stub_server.py", "--port", "18732",
        "--update-version-code", "$updateVersionCode",
    ).redirectErrorStream(true).redirectOutput(log).start()
    try {
        val deadline = System.currentTimeMillis() + 10_000
        while ("listening" !in log.readText() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return block()
    } finally {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
        log.delete()
    }
}

/** Runs the main looper until [condition] holds, for work the app hands to other threads. */
fun waitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMillis ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
