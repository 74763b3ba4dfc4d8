/*
 * Flips a shopping entry's completion in a coroutine. Toggling a store (no parent) gives each
 * child the same new state and timestamp. Toggling an item updates only that item, then recomputes
 * its store.
 */
package com.fenmerel.app.ui

import androidx.lifecycle.viewModelScope

import com.fenmerel.app.data.TodoItem

import kotlinx.coroutines.launch

/** 買い物リスト専用: 完了チェックを切り替える。 */
fun TodoViewModel.toggleShoppingItem(item: TodoItem) {
    viewModelScope.launch {
        if (item.parentId == null) {
            // 店(親)をトグルしたときは、配下の品目もすべて同じ完了状態・完了時刻にそろえる。
            val children = dao.getChildrenOnce(item.id)
            val newDone = !item.isCompleted
            // One timestamp is read once, so the store and all its children record the same
            // completedAt.
            val now = System.currentTimeMillis()
            for (c in children) {
                dao.update(c.copy(isCompleted = newDone, completedAt = if (newDone) now else null))
            }
            dao.update(item.copy(isCompleted = newDone, completedAt = if (newDone) now else null))
            return@launch
        }
        // 品目をトグルしたら、親の店の完了状態を再計算する。
        val newDone = !item.isCompleted
        dao.update(item.copy(isCompleted = newDone, completedAt = if (newDone) System.currentTimeMillis() else null))
        // parentId is non-null here because the null case returned above.
        recomputeStoreCompletion(item.parentId!!)
    }
}
