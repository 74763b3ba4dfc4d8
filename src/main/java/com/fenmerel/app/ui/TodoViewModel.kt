package com.fenmerel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenmerel.app.data.AppDatabase
import com.fenmerel.app.data.TodoCategory
import com.fenmerel.app.data.TodoDao
import com.fenmerel.app.data.TodoItem
import com.fenmerel.app.notification.AlarmScheduler
import com.fenmerel.app.notification.AppSettings
import com.fenmerel.app.notification.HabitDailyTime
import com.fenmerel.app.ui.reorderItems as updateSortOrders
import com.fenmerel.app.update.UpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TodoViewModel(application: Application) : AndroidViewModel(application) {

    internal val dao: TodoDao = AppDatabase.getInstance(application).todoDao()

    // Cached state flows to avoid repeated subscriptions
    private val itemsByCategory = mutableMapOf<TodoCategory, StateFlow<List<TodoItem>>>()
    private val topLevelByCategory = mutableMapOf<TodoCategory, StateFlow<List<TodoItem>>>()
    private val childrenByParent = mutableMapOf<Long, StateFlow<List<TodoItem>>>()

    private val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateInfo: StateFlow<UpdateInfo?> = _updateInfo

    init {
        // Reset habit completions left over from before the start of today
        viewModelScope.launch {
            dao.resetStaleHabitCompletions(HabitDailyTime.startOfDayMillis())
        }
        // One-shot migration of the habit window schedule.
        if (!AppSettings.hasMigratedHabitWindowSchedule(application)) {
            // The migration flag is checked at construction, before the migration coroutine
            // starts.
            viewModelScope.launch { migrateHabitWindowSchedule(application, this@TodoViewModel) }
        }
        viewModelScope.launch { autoBackup(application) }
    }

    fun checkForUpdate() {
        // Store installs receive updates through the store
        if (StoreBilling.isStoreInstall(getApplication<Application>())) return
        viewModelScope.launch {
            // The fetch runs on the IO dispatcher. Its result, including null, replaces any
            // current value.
            val info = withContext(Dispatchers.IO) { checkForUpdateInfo() }
            _updateInfo.value = info.takeIf { it.isNewer }
        }
    }

    fun dismissUpdate() { _updateInfo.value = null }

    fun itemsFor(category: TodoCategory): StateFlow<List<TodoItem>> =
        itemsByCategory.getOrPut(category) {
            // WhileSubscribed(5000) keeps the query running for 5 seconds after the last collector
            // stops. Until data arrives, readers see an empty list.
            dao.getByCategory(category).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
        }

    fun topLevelItemsFor(category: TodoCategory): StateFlow<List<TodoItem>> =
        topLevelByCategory.getOrPut(category) {
            dao.getTopLevelByCategory(category).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
        }

    fun childrenFor(parentId: Long): StateFlow<List<TodoItem>> =
        childrenByParent.getOrPut(parentId) {
            dao.getChildren(parentId).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
        }

    suspend fun addItem(
        title: String,
        category: TodoCategory,
        intervalMinutes: Int? = null,
        appointmentDateMillis: Long? = null,
        appointmentEndDateMillis: Long? = null,
        dailyTimeMinutes: Int? = null,
        persona: String? = null,
        appointmentReminderMask: Int = TodoItem.DEFAULT_APPOINTMENT_REMINDER_MASK,
        appointmentRecurrence: String? = null,
    ): Long? {
        // A blank title inserts nothing and returns null instead of an id.
        if (title.isBlank()) return null
        val app = getApplication<Application>()
        // New items go to the top of their category.
        // sortOrder is set to (minSortOrder - 1), or currentTimeMillis() - 1 when no items exist.
        val minSortOrder = dao.minSortOrder(category)
        // For example, if the lowest sortOrder in the category is 7, the new item gets 6. After
        // reorderItems the values start at 0, so the next added item gets -1.
        val newSortOrder = (minSortOrder ?: System.currentTimeMillis()) - 1L
        val item = TodoItem(
            title = title.trim(),
            category = category,
            sortOrder = newSortOrder,
            intervalMinutes = intervalMinutes,
            dailyTimeMinutes = dailyTimeMinutes,
            appointmentDateMillis = appointmentDateMillis,
            appointmentEndDateMillis = appointmentEndDateMillis,
            persona = persona,
            appointmentReminderMask = appointmentReminderMask,
            appointmentRecurrence = appointmentRecurrence,
        )
        val id = dao.insert(item)
        // The item was built before insert, so its id is replaced with the one the insert returned
        // before scheduling.
        AlarmScheduler.scheduleNext(app, item.copy(id = id))
        return id
    }

    fun updateItem(
        item: TodoItem,
        title: String,
        intervalMinutes: Int? = null,
        appointmentDateMillis: Long? = null,
        appointmentEndDateMillis: Long? = null,
        dailyTimeMinutes: Int? = null,
        persona: String? = null,
        appointmentReminderMask: Int = TodoItem.DEFAULT_APPOINTMENT_REMINDER_MASK,
        appointmentRecurrence: String? = null,
    ) {
        if (title.isBlank()) return
        updateItem(title, item, intervalMinutes, dailyTimeMinutes, appointmentDateMillis, appointmentEndDateMillis,
            persona, appointmentReminderMask, appointmentRecurrence, getApplication())
    }

    /** Adds a new store (SHOPPING parent item). */
    fun addStore(name: String) {
        if (name.isBlank()) return
        viewModelScope.launch {
            val item = TodoItem(title = name.trim(), category = TodoCategory.SHOPPING, parentId = null)
            dao.insert(item)
        }
    }

    /**
     * Parses comma-separated product names from [rawInput] and adds each as a child
     * of the store identified by [storeId].
     * Example input: "milk, eggs, bread"
     */
    fun addShoppingItems(storeId: Long, rawInput: String) {
        // Empty and blank entries are dropped: "milk, , eggs" gives ["milk", "eggs"]. If no names
        // remain, nothing is launched.
        val names = rawInput.split(",").map { it.trim() }.filter { it.isNotBlank() }
        if (names.isEmpty()) return
        viewModelScope.launch { addShoppingItems(names, this@TodoViewModel, storeId) }
    }

    fun toggleComplete(item: TodoItem) {
        if (item.category == TodoCategory.SHOPPING) {
            toggleShoppingItem(item)
            return
        }
        viewModelScope.launch { toggleComplete(item, getApplication()) }
    }

    internal suspend fun recomputeStoreCompletion(storeId: Long) {
        val store = dao.getById(storeId) ?: return
        val children = dao.getChildrenOnce(storeId)
        // A store with no children is never auto-completed.
        val shouldComplete = children.isNotEmpty() && children.all { it.isCompleted }
        // Nothing is written when the store already matches its children.
        if (shouldComplete == store.isCompleted) return
        dao.update(
            store.copy(
                isCompleted = shouldComplete,
                completedAt = if (shouldComplete) System.currentTimeMillis() else null,
            )
        )
    }

    fun deleteItem(item: TodoItem) {
        viewModelScope.launch { deleteItem(item, getApplication()) }
    }

    /** Reorder items within a category and persist the new sortOrder values. */
    fun reorderItems(reordered: List<TodoItem>) {
        // Orders become 0 to n-1 in list order. Items missing from the list keep their old sortOrder.
        viewModelScope.launch { updateSortOrders(reordered) }
    }

    fun toggleStar(item: TodoItem) {
        viewModelScope.launch { dao.updateStarred(item.id, !item.isStarred) }
    }

    fun toggleMute(item: TodoItem) {
        val app = getApplication<Application>()
        // The new state comes from the item as passed in, not from a fresh read.
        val nowMuted = !item.isMuted
        viewModelScope.launch {
            dao.updateMuted(item.id, nowMuted)
            if (nowMuted) AlarmScheduler.cancel(app, item.id)
            else AlarmScheduler.scheduleNext(app, item.copy(isMuted = false))
        }
    }

    /**
     * Returns a snapshot of the completion-log rows for [itemId] keyed by epochDay.
     * `true` = completed, `false` = skipped/missed, absent = no data.
     */
    suspend fun completionStatesFor(itemId: Long): Map<Long, Boolean> =
        dao.getCompletionLog(itemId).associate { it.epochDay to it.completed }

    /**
     * Writes the completion state for [epochDay] to the log, then syncs the live `isCompleted`
     * flag on the item only when editing *today* so that the alarm system stays consistent.
     * Past-day edits only touch the log — the live task state is left alone.
     */
    fun setHabitDayState(item: TodoItem, epochDay: Long, state: Boolean?) {
        val app = getApplication<Application>()
        viewModelScope.launch {
            dao.setCompletionState(item.id, epochDay, state)
            // Sync live item state only when editing today.
            val todayEpochDay = HabitDailyTime.epochDayFor(System.currentTimeMillis())
            if (epochDay == todayEpochDay) {
                // A null or false state leaves the item incomplete for today.
                val nowCompleted = state == true
                val updated = item.copy(
                    isCompleted = nowCompleted,
                    completedAt = if (nowCompleted) System.currentTimeMillis() else null,
                    lastCompletedEpochDay = if (nowCompleted) todayEpochDay else item.lastCompletedEpochDay,
                )
                dao.update(updated)
                AlarmScheduler.cancel(app, item.id)
                AlarmScheduler.scheduleNext(app, updated)
            }
        }
    }

    fun clearCompleted(category: TodoCategory) {
        viewModelScope.launch { clearCompleted(category, this@TodoViewModel) }
    }

    fun testVoice(persona: String? = null) {
        val app = getApplication<Application>()
        viewModelScope.launch {
            testVoice(app, persona)
        }
    }
}
