/*
 * Requests a short summary of a note from a chat-completion endpoint and offers to insert it into
 * the editor. The note is embedded in the system message and posted as JSON with the activity's
 * API key, and the reply's first choice supplies the text. Only the dialog and the error toast are
 * moved to the main thread.
 */
package com.telravan.ainote

import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Read on every access, so a system property set later still redirects requests; otherwise the
 * built-in host is used.
 */
val AI_BASE_URL: String get() = System.getProperty("ainote.ai.url") ?: "https://api.minimax.chat"

suspend fun generateAiSummary(noteContent: String, activity: NoteEditorActivity) {
    try {
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .build()

        val systemPrompt = """请为以下笔记生成一段简洁摘要（不超过100字）：

$noteContent"""

        val jsonBody = Gson().toJson(mapOf(
            "model" to "MiniMax-M2.7",
            "messages" to listOf(mapOf("role" to "system", "content" to systemPrompt), mapOf("role" to "user", "content" to "请生成摘要")),
            "max_tokens" to 500
        ))

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = jsonBody.toRequestBody(mediaType)
        val request = Request.Builder()
            .url("$AI_BASE_URL/v1/text/chatcompletion_v2")
            .addHeader("Authorization", activity.aiApiKey)
            .addHeader("Content-Type", "application/json")
            .post(requestBody)
            .build()

        // execute blocks, so callers must already be off the main thread.
        val response = client.newCall(request).execute()
        val responseBody = response.body?.string() ?: ""
        val result = Gson().fromJson(responseBody, Map::class.java)
        // Walks choices[0].message.content; a missing or wrong-typed level at any step gives the
        // fallback text instead of throwing.
        val aiContent = ((result["choices"] as? List<*>)?.firstOrNull() as? Map<*, *>)?.let { choice ->
            (choice["message"] as? Map<*, *>)?.get("content") as? String
        } ?: "生成失败"

        withContext(Dispatchers.Main) {
            AlertDialog.Builder(activity)
                .setTitle("AI摘要")
                .setMessage(aiContent)
                .setPositiveButton("替换到内容开头") { _, _ ->
                    val cur = activity.etContent.text.toString()
                    // Puts the summary before the current text with a blank line between; the
                    // other button appends it after.
                    activity.etContent.setText("📝 $aiContent\n\n$cur")
                }
                .setNegativeButton("追加到末尾") { _, _ ->
                    activity.etContent.setText("${activity.etContent.text}\n\n📝 摘要：$aiContent")
                }
                .setNeutralButton("取消", null)
                .show()
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, "失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
