/*
 * Sends log text to the server's log endpoint as JSON with the device model and a fixed tag,
 * authenticated with the client's bearer token.
 */
package com.telravan.ainote

import android.os.Build
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

fun uploadLogs(logs: String, ac: ApiClient) {
    // Every exception is swallowed, so failures are silent to the caller.
    try {
        // A new client is built per call, and only the connect timeout is set.
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .build()
        val body = Gson().toJson(mapOf("logs" to logs, "device" to Build.MODEL, "tag" to "AiNote"))
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder()
            .url("${ApiClient.WRITE_URL}/api/log")
            .post(body)
            .addHeader("Authorization", "Bearer ${ac.getToken()}")
            .build()
        // Runs synchronously, so callers must be off the main thread; the response is closed unread.
        client.newCall(req).execute().close()
    } catch (_: Exception) {}
}
