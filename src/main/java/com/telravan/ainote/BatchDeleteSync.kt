package com.telravan.ainote

// Marks the note as deleted on the server instead of removing it there.
suspend fun syncDeletedNote(activity: MainActivity, note: Note) {
    // Stamps the current time so the server sees this deletion as the latest change.
    try { note.syncId?.let { activity.apiClient.updateNote(it, note.copy(updatedAt = System.currentTimeMillis()).toRequest().copy(deleted = true)) } } catch (_: Exception) {}
}
