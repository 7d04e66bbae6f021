/*
 * Uploads the updated note under the original note's syncId, then reloads the notes on the main
 * thread, whether or not the upload worked.
 */
package com.telravan.ainote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun syncCategoryChangeAndReload(
    note: Note,
    activity: MainActivity,
    updated: Note
) {

            try {
                // A note without a syncId is never uploaded.
                note.syncId?.let { sid ->
                    activity.apiClient.updateNote(sid, updated.toRequest())
                }
            } catch (_: Exception) {}
            
            withContext(Dispatchers.Main) {
                activity.loadNotes()
            }

}
