/*
 * Asks a chat-completion endpoint for short tags for a note and hands them to a callback on the
 * main thread as one comma-joined string. It builds a new OkHttp client and posts a JSON request
 * whose system message carries the title and the first 200 characters of the content. It then
 * reads the content of the first choice's message. Any exception ends with the callback receiving
 * an empty string, which SaveNoteTagsCallback treats as nothing to apply.
 */
package com.telravan.ainote

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun generateAutoTags(title: String, content: String, activity: NoteEditorActivity, callback: (String) -> Unit) {
    try {
        val client = okhttp3.OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        val requestBody = com.google.gson.Gson().toJson(mapOf(
            "model" to "MiniMax-M2.7",
            "messages" to listOf(
                mapOf("role" to "system", "content" to "为以下笔记生成3-5个简短标签（逗号分隔，每个不超过4个字）：\n\n标题：$title\n内容：${content.take(200)}"),
                mapOf("role" to "user", "content" to "请生成标签")
            ),
            "max_tokens" to 200
        ))

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val body = requestBody.toRequestBody(mediaType)
        val request = okhttp3.Request.Builder()
            .url("$AI_BASE_URL/v1/text/chatcompletion_v2")
            .addHeader("Authorization", "Bearer ${activity.aiApiKey}")
            .addHeader("Content-Type", "application/json")
            .post(body)
            .build()

        val resp = client.newCall(request).execute()
        // A missing body becomes an empty string; Gson then yields null, and reading it throws into
        // the catch.
        val respBody = resp.body?.string() ?: ""
        val json = com.google.gson.Gson().fromJson(respBody, Map::class.java)
        val choices = json["choices"] as? List<*>
        // The as? casts turn a missing or differently shaped field into null, so aiContent ends up
        // empty instead of throwing.
        val message = (choices?.firstOrNull() as? Map<*, *>)?.get("message") as? Map<*, *>
        val aiContent = message?.get("content") as? String ?: ""

        // Parse tags from AI response
        val tags = aiContent
            .split(Regex("[,，、\\n\\s]+"))
            .map { tag -> tag.trim().removePrefix("#").removePrefix("【").removeSuffix("】") }
            .filter { tag -> tag.length in 1..4 }
            .take(5)
            .joinToString(",")

        // Deliver tags to the callback on the main thread
        withContext(Dispatchers.Main) {
            // Example: "#旅行，日本、【美食】" splits into three pieces that become 旅行, 日本 and 美食 and arrive
            // as "旅行,日本,美食". Empty pieces and words longer than four characters are dropped, so
            // this string can also be empty.
            callback(tags)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            callback("")
        }
    }
}
