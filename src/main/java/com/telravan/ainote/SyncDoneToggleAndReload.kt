/*
 * Uploads the toggled note under the original note's syncId, then reloads the notes on the main
 * thread.
 */
package com.telravan.ainote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun syncDoneToggleAndReload(
    note: Note,
    activity: MainActivity,
    updated: Note
) {

            // Upload errors are swallowed, so the reload still runs.
            try {
                note.syncId?.let { sid ->
                    activity.apiClient.updateNote(sid, updated.toRequest())
                }
            } catch (_: Exception) {}
            
            withContext(Dispatchers.Main) {
                activity.loadNotes()
            }

}
