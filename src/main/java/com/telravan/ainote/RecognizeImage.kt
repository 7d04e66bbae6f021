/*
 * Runs OCR on a bitmap off the main thread, then saves the image as a JPEG and an inbox note
 * locally, tries to create it on the server, stores the returned id and reloads the list.
 */
package com.telravan.ainote

import android.graphics.Bitmap
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

suspend fun recognizeImage(activity: MainActivity, bitmap: Bitmap) {
    activity.showAiReply("识别中...")
    val text = withContext(Dispatchers.IO) { ocrImage(bitmap, activity) }
    // Empty text, or text starting with 失败, counts as a failure and is shown as the reply.
    if (text.isNotEmpty() && !text.startsWith("失败")) {
        val dir = File(activity.getExternalFilesDir(null), "attachments"); dir.mkdirs()
        val attFile = File(dir, "ocr_${System.currentTimeMillis()}.jpg")
        FileOutputStream(attFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val n = Note(title = "OCR:${text.take(30)}", content = text, category = "inbox", attachmentPath = attFile.absolutePath)
            val lid = activity.dbHelper.insert(n)
            // Server errors are swallowed, leaving the note local with no sync id.
            try { val r = activity.apiClient.createNote(n.toRequest()); if (r.isSuccess) activity.dbHelper.updateSyncId(lid, r.getOrThrow().id) } catch (_: Exception) {}
            withContext(Dispatchers.Main) { activity.loadNotes() }
        }
        activity.showAiReply("已保存到收件箱")
    } else activity.showAiReply(text)
}
