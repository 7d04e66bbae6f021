/*
 * Uploads the updated note if it has a sync id; errors are ignored.
 */
package com.telravan.ainote

suspend fun syncUpdatedNote(updated: Note, activity: MainActivity) {
    try { updated.syncId?.let { activity.apiClient.updateNote(it, updated.toRequest()) } } catch (_: Exception) {}
}
