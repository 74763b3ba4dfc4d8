/*
 * Picks a delete path by category: SHOPPING uses the store-aware delete, and every other category
 * uses the plain completed-item delete.
 */
package com.fenmerel.app.ui

import com.fenmerel.app.data.TodoCategory

suspend fun clearCompleted(category: TodoCategory, model: TodoViewModel) {
    if (category == TodoCategory.SHOPPING) {
        // 完了した店は子 item ごと消す。
        model.dao.deleteCompletedStoresWithChildren(category)
    } else {
        model.dao.deleteCompleted(category)
    }
}
