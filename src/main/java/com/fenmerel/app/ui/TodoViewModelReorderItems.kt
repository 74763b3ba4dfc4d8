/*
 * Saves a new order by storing each item's list index as its sort order, so the third item gets 2.
 */
package com.fenmerel.app.ui

import com.fenmerel.app.data.TodoItem

suspend fun TodoViewModel.reorderItems(reordered: List<TodoItem>) {
    reordered.forEachIndexed { index, item ->
        dao.updateSortOrder(item.id, index.toLong())
    }
}
