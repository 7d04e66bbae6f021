/*
 * Pushes the edit only when the note has a sync id, then reloads notes on the main thread.
 */
package com.telravan.ainote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun syncUpdatedNote(note: Note, activity: MainActivity, updated: Note) {
    try { note.syncId?.let { activity.apiClient.updateNote(it, updated.toRequest()) } } catch (_: Exception) {}
    withContext(Dispatchers.Main) { activity.loadNotes() }
}
