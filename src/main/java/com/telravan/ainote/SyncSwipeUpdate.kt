/*
 * Sends an edited note to the server only when the original note has a sync id, then reloads the
 * list.
 */
package com.telravan.ainote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 辅助: 同步更新笔记到云端
suspend fun syncSwipeUpdate(note: Note, activity: MainActivity, updated: Note) {
    note.syncId?.let { syncId ->
        activity.apiClient.updateNote(syncId, updated.toRequest())
    }
    // Any exception thrown by updateNote is not caught here, so the reload is skipped.
    withContext(Dispatchers.Main) { activity.loadNotes() }
}
