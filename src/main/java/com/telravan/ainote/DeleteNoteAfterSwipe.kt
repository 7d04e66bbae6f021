/*
 * Deletes a swiped note from the server when it has a sync id, then from the local database, then
 * reloads the list on the main thread.
 */
package com.telravan.ainote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.deleteNoteAfterSwipe(note: Note) {
    // A failed server delete is swallowed, so the local delete still runs.
    note.syncId?.let { sid ->
        try { apiClient.deleteNote(sid) } catch (_: Exception) {}
    }
    dbHelper.delete(note.id)
    withContext(Dispatchers.Main) {
        reloadNotesAfterSwipe()
    }
}
