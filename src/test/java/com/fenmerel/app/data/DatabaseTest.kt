package com.fenmerel.app.data

import android.net.Uri
import com.fenmerel.app.AppRule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    @get:Rule val appRule = AppRule()
    /**
     * A getter, so each use calls getInstance again rather than holding one DAO for the whole
     * test.
     */
    private val dao get() = AppDatabase.getInstance(appRule.app).todoDao()

    @Test
    fun addListAndDeleteRoundTrip() = runBlocking {
        // insert returns the new row id, which the whole-row comparison below relies on.
        val id = dao.insert(TodoItem(title = "Read", category = TodoCategory.BACKLOG, sortOrder = 5, appointmentRecurrence = null))
        dao.insert(TodoItem(title = "Milk", category = TodoCategory.SHOPPING))
        val listed = dao.getByCategory(TodoCategory.BACKLOG).first()
        assertEquals(listOf("Read"), listed.map { it.title })
        // Every column comes back as written, the category through its converter.
        assertEquals(TodoItem(id = id, title = "Read", category = TodoCategory.BACKLOG, createdAt = listed[0].createdAt, sortOrder = 5), listed[0])
        // completedAt = 7 is an arbitrary timestamp; re-reading by id shows the update reached the
        // stored row.
        dao.update(listed[0].copy(isCompleted = true, completedAt = 7L))
        assertTrue(dao.getById(id)!!.isCompleted)
        dao.delete(listed[0])
        // After delete, the id lookup returns null and the category list comes back empty.
        assertNull(dao.getById(id))
        assertTrue(dao.getByCategory(TodoCategory.BACKLOG).first().isEmpty())
    }

    @Test
    fun habitCompletionLogKeepsOneRowPerDayAndNullRemovesIt() = runBlocking {
        val id = dao.insert(TodoItem(title = "Walk", category = TodoCategory.HABIT))
        // Writing day 100 twice must leave one row holding the last value, so the map shows 100 to
        // false.
        dao.setCompletionState(id, 100L, true)
        dao.setCompletionState(id, 100L, false)
        dao.setCompletionState(id, 101L, true)
        assertEquals(mapOf(100L to false, 101L to true), dao.getCompletionLog(id).associate { it.epochDay to it.completed })
        // A null state deletes that day's row instead of storing a third value, leaving only day
        // 101.
        dao.setCompletionState(id, 100L, null)
        assertEquals(listOf(101L), dao.getCompletionLog(id).map { it.epochDay })
    }

    @Test
    fun clearingCompletedStoresTakesTheirItemsAlong() = runBlocking {
        // Two stores: Bakery is completed and has Bread as its child; Market is open and has Figs.
        val done = dao.insert(TodoItem(title = "Bakery", category = TodoCategory.SHOPPING, isCompleted = true))
        dao.insert(TodoItem(title = "Bread", category = TodoCategory.SHOPPING, parentId = done))
        val open = dao.insert(TodoItem(title = "Market", category = TodoCategory.SHOPPING))
        dao.insert(TodoItem(title = "Figs", category = TodoCategory.SHOPPING, parentId = open))
        // Only the completed store and its child go; sortedDescending fixes the order, since
        // Market sorts after Figs.
        dao.deleteCompletedStoresWithChildren(TodoCategory.SHOPPING)
        assertEquals(listOf("Market", "Figs"), dao.getByCategory(TodoCategory.SHOPPING).first().map { it.title }.sortedDescending())
    }

    @Test
    fun fileBackupRestoresIntoAReopenedDatabase() = runBlocking {
        val app = appRule.app
        dao.insert(TodoItem(title = "Kept", category = TodoCategory.MEMO))
        val file = File(app.cacheDir, "backup.db")
        // The app backs up and restores off the main thread, as Room requires.
        assertTrue(withContext(Dispatchers.IO) { DataBackup.backup(app, Uri.fromFile(file)) })
        dao.insert(TodoItem(title = "After backup", category = TodoCategory.MEMO))

        // The restore brings back the state at backup time, so the memo added after the backup
        // disappears and only Kept remains.
        assertTrue(DataBackup.restore(app, Uri.fromFile(file)))
        assertEquals(listOf("Kept"), dao.getByCategory(TodoCategory.MEMO).first().map { it.title })
        // A file that does not exist gives false instead of an exception.
        assertFalse(DataBackup.restore(app, Uri.fromFile(File(app.cacheDir, "missing.db"))))
    }
}
