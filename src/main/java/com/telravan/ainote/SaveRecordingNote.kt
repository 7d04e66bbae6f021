/*
 * Saves an audio recording as a note, first locally and then on the server. The server step
 * creates the note, stores the returned id on the local row and uploads the audio file. The note
 * list is reloaded on the main dispatcher afterwards.
 */
package com.telravan.ainote

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 保存录音笔记 (含 API 同步)
suspend fun saveRecordingNote(
    durationSec: Int, activity: MainActivity,
    title: String, filePath: String
) {
    val content = buildString {
        append("[录音] ").append(
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        )
        append("\n时长: ").append(durationSec).append("秒")
    }
    val note = Note(
        title = title,
        content = content,
        category = activity.currentCategory ?: "inbox",
        audioPath = filePath,
        attachmentPath = filePath
    )
    // The local insert comes first, so the note is kept even if every remote step fails.
    val rowId = activity.dbHelper.insert(note)
    try {
        val response = activity.apiClient.createNote(note.toRequest())
        if (response.isSuccess) {
            val created = response.getOrThrow()
            activity.dbHelper.updateSyncId(rowId, created.id)
            if (File(filePath).exists())
                activity.apiClient.uploadAttachment(filePath, created.id)
        }
    } catch (_: Exception) {}
    withContext(Dispatchers.Main) { activity.loadNotes() }
}
