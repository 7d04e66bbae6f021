/*
 * Uploads the editor's note as stored locally; skips missing notes and ignores errors.
 */
package com.telravan.ainote

suspend fun decryptNoteUpdate(activity: NoteEditorActivity, ac: ApiClient, sid: Int) {
    try {
        val n = activity.dbHelper.getNoteById(activity.noteId)
        if (n != null) {
            ac.updateNote(sid, n.toRequest())
        }
    } catch (_: Exception) {}
}
