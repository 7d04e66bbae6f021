/*
 * Sends a bitmap to a chat-completions endpoint as an inline JPEG and returns the recognised text
 * or an error string. The image is shrunk, compressed and base64-encoded, then wrapped in a JSON
 * request with a text prompt and posted over HttpURLConnection. The reply map is walked down to
 * the first choice's message content. Exceptions are caught and turned into returned text, so
 * callers get a string in every case.
 */
package com.telravan.ainote

internal suspend fun ocrImage(bitmap: android.graphics.Bitmap, activity: MainActivity): String {
    return try {
        val baos = java.io.ByteArrayOutputStream()
        // Limit size
        val maxSize = 1024
        val scaledBitmap = if (bitmap.width > maxSize || bitmap.height > maxSize) {
            // The smaller ratio keeps the aspect and fits both sides: 2048x1536 gives min(0.5,
            // 0.667) = 0.5, so 1024x768.
            val ratio = minOf(maxSize.toFloat() / bitmap.width, maxSize.toFloat() / bitmap.height)
            android.graphics.Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).toInt(), (bitmap.height * ratio).toInt(), true)
        } else bitmap
        scaledBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, baos)
        val b64 = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP)
        baos.close()
        // Only a bitmap created here is recycled; the caller's bitmap stays usable.
        if (scaledBitmap != bitmap) scaledBitmap.recycle()
        val json = com.google.gson.Gson().toJson(
            mapOf("model" to "MiniMax-M2.7",
                "messages" to listOf(mapOf("role" to "user", "content" to listOf(
                    mapOf("type" to "image_url", "image_url" to mapOf("url" to "data:image/jpeg;base64," + b64)),
                    mapOf("type" to "text", "text" to "Recognize all text in this image, output only the text.")))),
                "max_tokens" to 1000)
        )
        val conn = java.net.URL("$AI_BASE_URL/v1/chat/completions").openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer " + activity.OCR_API_KEY)
        conn.setRequestProperty("Content-Type", "application/json")
        // The connect timeout is 30 s and the read timeout 60 s; exceeding either throws
        // SocketTimeoutException, which returns the separate timeout string.
        conn.connectTimeout = 30000; conn.readTimeout = 60000
        // The stream is closed and the connection released even when the write or the read throws.
        val resp = try {
            conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            java.io.BufferedReader(java.io.InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
        } finally { conn.disconnect() }
        val obj = com.google.gson.Gson().fromJson(resp, Map::class.java)
        // An error object takes priority over choices, and any missing or mistyped level in the
        // chain yields the fallback text.
        val error = obj["error"] as? Map<*, *>
        if (error != null) "失败:" + error["message"]
        else {
            val choices = obj["choices"] as? List<*>
            val msg = choices?.firstOrNull() as? Map<*, *>
            val content = msg?.get("message") as? Map<*, *>
            content?.get("content") as? String ?: "未找到文本"
        }
    } catch (e: java.net.SocketTimeoutException) { "超时"
    } catch (e: Exception) { "失败:" + e.message }
}
