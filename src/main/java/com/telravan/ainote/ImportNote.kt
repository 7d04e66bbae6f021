/*
 * Saves an imported note locally, tries to create the server copy, then shows a toast and reloads
 * the list on the main thread.
 */
package com.telravan.ainote

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importNote(title: String, content: String, activity: MainActivity) {
    val inNote = Note(title = title, content = content, category = activity.currentCategory ?: "inbox")
    val localId = activity.dbHelper.insert(inNote)
    // The server id is stored only on success, so a failed request leaves the local row without
    // one.
    try { val r = activity.apiClient.createNote(inNote.toRequest()); if (r.isSuccess) activity.dbHelper.updateSyncId(localId, r.getOrThrow().id) } catch (e: Exception) { }
    withContext(Dispatchers.Main) { Toast.makeText(activity, "已导入:" + title, Toast.LENGTH_SHORT).show(); activity.loadNotes() }
}
