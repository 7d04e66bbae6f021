/*
 * Sends an unarchived note to the server only when it has a sync id. It then switches to the main
 * thread to show a confirmation toast and reload the archive list.
 */
package com.telravan.ainote

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun unarchiveNoteRemote(activity: MainActivity, restored: Note) {
    val syncId = restored.syncId
    if (syncId != null) {
        activity.apiClient.updateNote(syncId, restored.toRequest())
    }
    withContext(Dispatchers.Main) {
        Toast.makeText(activity, "已取消归档", Toast.LENGTH_SHORT).show()
        activity.loadArchive()
    }
}
