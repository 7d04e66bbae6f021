/*
 * Sends the archived copy under the note's sync id, if any, then shows the archived toast on the
 * main thread.
 */
package com.telravan.ainote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun archiveNoteSync(note: Note, activity: MainActivity, archived: Note) {
    // Any exception is swallowed and also skips the toast.
    try {
        note.syncId?.let { sid ->
            activity.apiClient.updateNote(sid, archived.toRequest())
        }
        withContext(Dispatchers.Main) {
            showArchivedToast(activity)
        }
    } catch (_: Exception) { }
}
