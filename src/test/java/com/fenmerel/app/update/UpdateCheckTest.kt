package com.fenmerel.app.update

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.fenmerel.app.AppRule
import com.fenmerel.app.R
import com.fenmerel.app.ui.TodoViewModel
import com.fenmerel.app.waitUntil
import com.fenmerel.app.withUpdateServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule val appRule = AppRule()
    /**
     * Read fresh on each access, so it reflects every notification posted so far.
     */
    private val notifications get() = shadowOf(appRule.app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun allowNotifications() {
        // Without this permission granted, the worker's notification could not be posted.
        shadowOf(appRule.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun checkOnce(): UpdateInfo? {
        val vm = TodoViewModel(appRule.app)
        vm.checkForUpdate()
        // The worker must return success even when it offers nothing.
        assertEquals(ListenableWorker.Result.success(),
            runBlocking { TestListenableWorkerBuilder<UpdateCheckWorker>(appRule.app).build().doWork() })
        // The view model's request ran beside the worker's; let its answer land.
        Thread.sleep(300)
        // Idling the main looper lets the view model publish its answer before updateInfo is read.
        shadowOf(Looper.getMainLooper()).idle()
        return vm.updateInfo.value
    }

    @Test
    fun newerVersionOpensTheDialogAndNotifies() = withUpdateServer(67) {
        val vm = TodoViewModel(appRule.app)
        vm.checkForUpdate()
        // The check runs asynchronously, so this polls until an answer is set.
        waitUntil { vm.updateInfo.value != null }
        assertEquals("1.0", vm.updateInfo.value!!.versionName)
        // The download link points at the local server on port 18732.
        assertTrue(vm.updateInfo.value!!.downloadUrl.startsWith("http://127.0.0.1:18732/"))
        vm.dismissUpdate()
        // dismissUpdate clears the offer the dialog shows.
        assertNull(vm.updateInfo.value)

        runBlocking { TestListenableWorkerBuilder<UpdateCheckWorker>(appRule.app).build().doWork() }
        // The worker posts exactly one notification, titled with the update string.
        assertEquals(appRule.app.getString(R.string.update_notif_title),
            shadowOf(notifications.single()).contentTitle)
    }

    @Test
    fun sameVersionOffersNothing() = withUpdateServer(66) {
        assertNull(checkOnce())
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun unreachableServerOffersNothing() {
        // Without withUpdateServer there is no server to reach. The check must still end with no
        // offer and no notification.
        assertNull(checkOnce())
        assertTrue(notifications.isEmpty())
    }
}
