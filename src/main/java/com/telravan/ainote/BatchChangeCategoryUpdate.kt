/*
 * Uploads the updated note under the original note's sync id, ignoring errors.
 */
package com.telravan.ainote

suspend fun syncChangedCategory(activity: MainActivity, note: Note, updated: Note) {
    try { note.syncId?.let { activity.apiClient.updateNote(it, updated.toRequest()) } } catch (_: Exception) {}
}
