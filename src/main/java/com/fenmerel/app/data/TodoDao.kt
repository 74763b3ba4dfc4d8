package com.fenmerel.app.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TodoDao {
    /**
     * Incomplete rows come first, then rows with habitDiagram 0 before 1, then by ascending
     * sortOrder, with the newest createdAt breaking ties.
     */
    @Query("SELECT * FROM todo_items WHERE category = :category ORDER BY isCompleted ASC, habitDiagram ASC, sortOrder ASC, createdAt DESC")
    fun getByCategory(category: TodoCategory): Flow<List<TodoItem>>

    /**
     * Returns only incomplete rows with no parent, with the highest priority first.
     */
    @Query("SELECT * FROM todo_items WHERE parentId IS NULL AND category = :category AND isCompleted = 0 ORDER BY priority DESC, sortOrder ASC")
    fun getTopLevelByCategory(category: TodoCategory): Flow<List<TodoItem>>

    @Query("SELECT * FROM todo_items WHERE parentId = :parentId ORDER BY priority DESC, createdAt DESC")
    fun getChildren(parentId: Long): Flow<List<TodoItem>>

    @Query("SELECT * FROM todo_items WHERE id = :id")
    suspend fun getById(id: Long): TodoItem?

    @Query("SELECT * FROM todo_items WHERE parentId = :parentId AND isCompleted = 0 ORDER BY priority DESC, createdAt DESC")
    suspend fun getChildrenOnce(parentId: Long): List<TodoItem>

    /**
     * Spans every category and includes child rows as well as top-level ones.
     */
    @Query("SELECT * FROM todo_items WHERE isCompleted = 0")
    suspend fun getAllActive(): List<TodoItem>

    /**
     * MIN yields NULL when the category has no top-level rows, so callers must handle a null
     * result.
     */
    @Query("SELECT MIN(sortOrder) FROM todo_items WHERE category = :category AND parentId IS NULL")
    suspend fun minSortOrder(category: TodoCategory): Long?

    @Query("SELECT MAX(COALESCE(lastCompletedAt, createdAt)) FROM todo_items")
    suspend fun getLastActivityTimestamp(): Long?

    @Query("SELECT nextTriggerAtMillis FROM todo_items WHERE id != :excludeId AND nextTriggerAtMillis IS NOT NULL AND nextTriggerAtMillis > :now ORDER BY nextTriggerAtMillis ASC")
    suspend fun otherFutureTriggerTimes(excludeId: Long, now: Long): List<Long>

    @Insert
    suspend fun insert(item: TodoItem): Long

    @Update
    suspend fun update(item: TodoItem)

    @Delete
    suspend fun delete(item: TodoItem)

    /**
     * Completed rows with habitDiagram set are kept; only completed non-habit rows in the category
     * are removed.
     */
    @Query("DELETE FROM todo_items WHERE category = :category AND isCompleted = 1 AND habitDiagram = 0")
    suspend fun deleteCompleted(category: TodoCategory)

    /**
     * Selects children by their parent's state: the parent must be a completed top-level row in
     * the category, while the children's own category and completion are not checked.
     */
    @Query("DELETE FROM todo_items WHERE parentId IN (SELECT id FROM todo_items WHERE category = :category AND parentId IS NULL AND isCompleted = 1)")
    suspend fun deleteChildrenOfCompletedStores(category: TodoCategory)

    @Transaction
    suspend fun deleteCompletedStoresWithChildren(category: TodoCategory) {
        // Children must go first, because the subquery finds parents by their completed state;
        // deleting the parents first would leave their children behind.
        deleteChildrenOfCompletedStores(category)
        deleteCompleted(category)
    }

    @Query("UPDATE todo_items SET sortOrder = :sortOrder WHERE id = :id")
    suspend fun updateSortOrder(id: Long, sortOrder: Long)

    @Query("UPDATE todo_items SET isStarred = :starred WHERE id = :id")
    suspend fun updateStarred(id: Long, starred: Boolean)

    @Query("UPDATE todo_items SET isMuted = :muted WHERE id = :id")
    suspend fun updateMuted(id: Long, muted: Boolean)

    @Query("UPDATE todo_items SET todayRingCount = :count, todayRingEpochDay = :epochDay WHERE id = :id")
    suspend fun updateTodayRingCount(id: Long, epochDay: Long, count: Int)

    @Query("UPDATE todo_items SET lastDeclinedEpochDay = :epochDay WHERE id = :id")
    suspend fun updateLastDeclinedEpochDay(id: Long, epochDay: Long)

    @Insert
    suspend fun insertCompletionLog(log: HabitCompletionLog)

    @Query("UPDATE todo_habit_completions SET completed = :completed WHERE todoItemId = :itemId AND epochDay = :epochDay")
    suspend fun updateCompletionLogValue(itemId: Long, epochDay: Long, completed: Boolean): Int

    @Query("DELETE FROM todo_habit_completions WHERE todoItemId = :itemId AND epochDay = :epochDay")
    suspend fun deleteCompletionLog(itemId: Long, epochDay: Long)

    @Query("SELECT * FROM todo_habit_completions WHERE todoItemId = :itemId ORDER BY epochDay DESC")
    suspend fun getCompletionLog(itemId: Long): List<HabitCompletionLog>

    /** A null state removes the day's log entry; otherwise the entry is updated or created. */
    @Transaction
    suspend fun setCompletionState(itemId: Long, epochDay: Long, state: Boolean?) {
        if (state == null) {
            deleteCompletionLog(itemId, epochDay)
            return
        }
        // The returned count is the number of matched rows. On the first mark for day 19000 it is
        // 0, so a row is inserted; a later mark for that day updates the existing row in place.
        val updated = updateCompletionLogValue(itemId, epochDay, state)
        if (updated == 0) insertCompletionLog(HabitCompletionLog(itemId = itemId, epochDay = epochDay, completed = state))
    }

    /**
     * Passing null clears the stored trigger time.
     */
    @Query("UPDATE todo_items SET nextTriggerAtMillis = :millis WHERE id = :id")
    suspend fun updateNextTriggerAtMillis(id: Long, millis: Long?)

    /**
     * Rows whose lastCompletedAt is already NULL are untouched, because comparing NULL with < is
     * never true in SQL.
     */
    @Query("UPDATE todo_items SET lastCompletedAt = NULL WHERE habitDiagram = 1 AND lastCompletedAt < :todayStartMillis")
    suspend fun resetStaleHabitCompletions(todayStartMillis: Long)
}
