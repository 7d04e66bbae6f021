/*
 * Saves an imported note locally first, then tries to create it remotely. On success it stores the
 * returned remote id against the local row.
 */
package com.telravan.ainote

fun MainActivity.importMarkdownFile(title: String, body: String) {
    val newNote = Note(0L, title, body, "inbox")
    val localId = dbHelper.insert(newNote)
    try { 
        val result = apiClient.createNote(newNote.toRequest())
        if (result.isSuccess) {
            val remote = result.getOrNull()!!
            dbHelper.updateSyncId(localId, remote.id)
        }
    } catch (e: Exception) {
        // Sync is best-effort; the note stays local
    }
}
