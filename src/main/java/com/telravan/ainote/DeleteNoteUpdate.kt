package com.telravan.ainote

/**
 * A note still stored locally goes up as a soft delete; only a missing one is hard-deleted on the
 * server.
 */
suspend fun deleteNoteUpdate(activity: NoteEditorActivity, ac: ApiClient, sid: Int) {
    try {
        val dn = activity.dbHelper.getNoteById(activity.noteId)
        if (dn != null) {
            // Note still exists locally: send it to the server flagged as deleted
            ac.updateNote(sid, dn.copy(updatedAt = System.currentTimeMillis()).toRequest().copy(deleted = true))
        } else {
            // No local row left, so the server copy is removed outright.
            ac.deleteNote(sid)
        }
    } catch (_: Exception) {}
}
