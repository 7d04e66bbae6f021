/*
 * Pushes the done toggle under the original note's sync id, ignoring errors.
 */
package com.telravan.ainote

fun syncToggledNote(note: Note, activity: MainActivity, toggled: Note) {
    try {
        note.syncId?.let { id ->
            activity.apiClient.updateNote(id, toggled.toRequest())
        }
    } catch (_: Exception) {}
}
