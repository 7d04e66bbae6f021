/*
 * Saves a photo note locally in the current category, or inbox, then tries to create it on the
 * server, record its id and upload the attachment, then reloads the list.
 */
package com.telravan.ainote

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

suspend fun uploadPhotoNote(activity: MainActivity, attFile: File) {
    val imgNote = Note(title = "图片笔记", content = "", category = activity.currentCategory ?: "inbox", attachmentPath = attFile.absolutePath)
    val localId = activity.dbHelper.insert(imgNote)
    try {
        val r = activity.apiClient.createNote(imgNote.toRequest())
        if (r.isSuccess) { activity.dbHelper.updateSyncId(localId, r.getOrThrow().id)
            // An upload failure is only logged, and the note keeps its sync id.
            try { activity.apiClient.uploadAttachment(attFile.absolutePath, r.getOrThrow().id)
                Log.d("AiNote", "Quick photo: attachment uploaded to note ${r.getOrThrow().id}")
            } catch (ae: Exception) { Log.e("AiNote", "Quick photo: attachment upload failed: ${ae.message}") } }
    } catch (_: Exception) {}
    withContext(Dispatchers.Main) { activity.loadNotes() }
}
