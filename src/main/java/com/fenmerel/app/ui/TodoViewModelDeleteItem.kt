/*
 * Deletes an item and cancels its alarm; a top-level shopping item is deleted together with every
 * one of its children.
 */
package com.fenmerel.app.ui

import android.app.Application
import com.fenmerel.app.data.TodoCategory
import com.fenmerel.app.data.TodoItem
import com.fenmerel.app.notification.AlarmScheduler

suspend fun TodoViewModel.deleteItem(item: TodoItem, app: Application) {
    if (item.category == TodoCategory.SHOPPING && item.parentId == null) {
        // Deleting a store also deletes its child items.
        dao.getChildrenOnce(item.id).forEach { dao.delete(it) }
        dao.delete(item)
        AlarmScheduler.cancel(app, item.id)
        return
    }
    dao.delete(item)
    // Runs only after the delete, so the removed child is already gone from the dao when its
    // parent's completion is recomputed.
    if (item.category == TodoCategory.SHOPPING && item.parentId != null) {
        recomputeStoreCompletion(item.parentId)
    }
    AlarmScheduler.cancel(app, item.id)
}
