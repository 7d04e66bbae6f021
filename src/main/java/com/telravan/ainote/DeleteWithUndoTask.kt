/*
 * Undoes a soft delete by restoring the note from trash, clearing its local deletion mark and
 * pushing it back to the server, then reloading the list.
 */
package com.telravan.ainote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 软删除后的"撤销"动作:从回收站恢复并反向同步服务器. */
class DeleteWithUndoTask(private val activity: MainActivity, private val note: Note) {
    suspend fun run() {
        activity.dbHelper.restoreFromTrash(note.id)
        // 撤销删除:移除这个 syncId 的本地删除标记
        note.syncId?.let { activity.removeLocallyDeletedSyncId(it) }
        try {
            note.syncId?.let { activity.apiClient.updateNote(it, note.toRequest()) }
        } catch (e: Exception) { /* 忽略同步失败 */ }
        // The reload is switched to the main dispatcher, whatever context run was called from.
        withContext(Dispatchers.Main) { activity.loadNotes() }
    }
}
