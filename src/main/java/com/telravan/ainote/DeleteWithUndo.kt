package com.telravan.ainote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Marks the note as deleted on the server, then reloads the list on the main thread.
suspend fun deleteNoteWithUndo(note: Note, activity: MainActivity) {
    // Server failures are swallowed so the local reload still runs.
    try { note.syncId?.let { activity.apiClient.updateNote(it, note.copy(updatedAt = System.currentTimeMillis()).toRequest().copy(deleted = true)) } } catch (_: Exception) {}
    // Clearing isDeleting before reloading lets the next deletion start.
    withContext(Dispatchers.Main) { activity.isDeleting = false; activity.loadNotes() }
}
