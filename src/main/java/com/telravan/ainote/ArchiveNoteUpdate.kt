/*
 * Pushes an archived note to the server by id, ignoring any failure.
 */
package com.telravan.ainote

suspend fun archiveNoteUpdate(ac: ApiClient, sid: Int, archivedNote: Note) {
    try {
        ac.updateNote(sid, archivedNote.toRequest())
    } catch (_: Exception) {}
}
