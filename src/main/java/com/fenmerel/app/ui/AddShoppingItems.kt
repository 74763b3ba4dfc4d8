/*
 * Adds each name as a shopping child of storeId, then reopens that store if it was marked
 * completed.
 */
package com.fenmerel.app.ui

import com.fenmerel.app.data.TodoCategory
import com.fenmerel.app.data.TodoItem

/**
 * 店の下に買い物 item を一括追加する。
 */
suspend fun addShoppingItems(names: List<String>, model: TodoViewModel, storeId: Long) {
    for (name in names) {
        // An empty list inserts nothing, but a completed store is still reopened below.
        model.dao.insert(TodoItem(title = name, category = TodoCategory.SHOPPING, parentId = storeId))
    }
    // 子を足すと親の完了印は剥がす。getById の null(店削除済)は何もしない。
    val store = model.dao.getById(storeId)
    if (store != null && store.isCompleted) {
        model.dao.update(store.copy(isCompleted = false, completedAt = null))
    }
}
