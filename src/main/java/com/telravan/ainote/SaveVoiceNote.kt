/*
 * Saves a voice recording as a note locally, then tries to create it on the server and, if the
 * audio file still exists, uploads it as an attachment under the server id. Afterwards it reloads
 * the list and shows a toast.
 */
package com.telravan.ainote

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveVoiceNote(voiceText: String, dur: String, activity: MainActivity, audioFileName: String, audioPath: String) {
    // An empty transcript is replaced by a placeholder that holds the duration in seconds.
    val content = if (voiceText.isNotEmpty()) voiceText else "[录音]\n时长: " + dur + "秒"
    val vn = Note(title = audioFileName,
        content = content,
        category = activity.currentCategory ?: "inbox", attachmentPath = audioPath, audioPath = audioPath)
    val localId = activity.dbHelper.insert(vn)
    try {
        val r = activity.apiClient.createNote(vn.toRequest())
        if (r.isSuccess) { val rn = r.getOrThrow(); activity.dbHelper.updateSyncId(localId, rn.id)
            if (java.io.File(audioPath).exists()) activity.apiClient.uploadAttachment(audioPath, rn.id) }
    } catch (e: Exception) { /* 静默 */ }
    withContext(Dispatchers.Main) { activity.loadNotes(); Toast.makeText(activity, "已保存: " + audioFileName, Toast.LENGTH_SHORT).show() }
}
