/*
 * Sends the archived copy to the cloud under the original note's syncId, then reloads the notes on
 * the main thread.
 */
package com.telravan.ainote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun syncArchiveAndReload(
    note: Note,
    activity: MainActivity,
    archived: Note
) {

            try {
                // A note without a syncId skips the upload.
                note.syncId?.let { sid ->
                    activity.apiClient.updateNote(sid, archived.toRequest())
                }
            } catch (_: Exception) {}
            
            withContext(Dispatchers.Main) {
                activity.loadNotes()
            }

}
