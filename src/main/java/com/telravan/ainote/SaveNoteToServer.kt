/*
 * Sends an edited note to the server when the original has a sync id, then refreshes on the main
 * thread.
 */
package com.telravan.ainote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.saveNoteToServer(note: Note, updated: Note) {
    try {
        // Uses the original note's syncId with the edited note's contents, and skips the call when
        // syncId is null.
        note.syncId?.let { apiClient.updateNote(it, updated.toRequest()) }
    } catch (e: Exception) {
        // Server sync failures are ignored
    }
    // The refresh runs whether the server update succeeded, failed or was skipped.
    withContext(Dispatchers.Main) {
        refreshAfterSave()
    }
}
