/*
 * Deletes cloud notes whose deletedAt is positive and that have a syncId, then empties the local
 * trash and reloads the trash view on the main thread.
 */
package com.telravan.ainote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun emptyCloudAndLocalTrash(
    activity: MainActivity
) {

            // If the fetch fails, the list is empty, so only the local trash gets cleared.
            val cloudNotes = activity.apiClient.getNotes().getOrNull()?.map { it.toNote() } ?: emptyList()
            val trashed = cloudNotes.filter { it.deletedAt > 0 }
            
            // Clear cloud
            for (note in trashed) {
                try {
                    note.syncId?.let { sid ->
                        activity.apiClient.deleteNote(sid)
                    }
                } catch (_: Exception) {}
            }
            
            // Clear local
            activity.dbHelper.emptyTrash()
            
            withContext(Dispatchers.Main) {
                activity.loadTrash()
            }

}
