/*
 * Pushes a pin change by sync id; notes without one are skipped and errors ignored.
 */
package com.telravan.ainote

fun syncPinnedNote(pinnedNote: Note, activity: MainActivity) {
    try {
        pinnedNote.syncId?.let { id ->
            activity.apiClient.updateNote(id, pinnedNote.toRequest())
        }
    } catch (_: Exception) { }
}
