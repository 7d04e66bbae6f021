/*
 * Does the same work as saveRecordingNote, but the content has no timestamp and a toast confirms
 * the save after the list reloads.
 */
package com.telravan.ainote

import android.widget.Toast
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 保存录音笔记 (仅文件)
suspend fun saveRecordingNoteWithoutSpeech(
    durationSec: Int, activity: MainActivity, title: String, filePath: String
) {
    // For a 42-second recording this gives the marker line followed by "时长: 42秒".
    val content = "[录音]\n时长: ${durationSec}秒"
    val note = Note(
        title = title,
        content = content,
        category = activity.currentCategory ?: "inbox",
        audioPath = filePath,
        attachmentPath = filePath
    )
    val rowId = activity.dbHelper.insert(note)
    try {
        val response = activity.apiClient.createNote(note.toRequest())
        if (response.isSuccess) {
            val created = response.getOrThrow()
            // The server id stored here lets later edits reach this note on the server.
            activity.dbHelper.updateSyncId(rowId, created.id)
            // The attachment is uploaded only if the recording file still exists.
            if (File(filePath).exists())
                activity.apiClient.uploadAttachment(filePath, created.id)
        }
    } catch (_: Exception) {}
    // The list reload and the toast both need the main thread.
    withContext(Dispatchers.Main) {
        activity.loadNotes()
        Toast.makeText(activity, "已保存(无语音识别)", Toast.LENGTH_SHORT).show()
    }
}
