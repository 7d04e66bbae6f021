/*
 * Wraps a REST backend for a notes app, covering auth, notes, categories, tags, attachments and
 * key/value memories. Login or register stores a token in private shared preferences, and
 * authRequest then attaches it as a Bearer header to later calls. Every call blocks on one OkHttp
 * client and returns a Kotlin Result, turning non-2xx responses, empty bodies and thrown
 * exceptions into failures whose message is usually the raw response body. The server address
 * lives in the companion: reads take it from onJpServer or BASE_URL, writes from WRITE_URL, and
 * all of these currently come from JP_URL.
 */
package com.telravan.ainote

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The Context is used only to reach shared preferences. Each instance builds its own HTTP client
 * and Gson, but the server URL sits in the companion and is shared by all instances.
 */
class ApiClient(private val context: Context) {

    companion object {
        /**
         * These keys all live in the PREFS_NAME file. clearAuth wipes that whole file, so anything
         * else stored under it is removed as well.
         */
        private const val KEY_TOKEN = "jwt_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USERNAME = "username"
        private const val PREFS_NAME = "ainote_auth"

        /**
         * This media type goes on every JSON request body, and toRequestBody encodes the string
         * with its UTF-8 charset.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()

        // JP server only
        private val JP_URL: String get() = System.getProperty("ainote.server.url") ?: "https://api-server.example"

        // Active server — always JP
        var baseUrl: String = JP_URL
            /**
             * Only this class assigns baseUrl. It reads JP_URL once when the companion loads, so a
             * later change to the system property reaches it only through detectServer, onJpServer
             * or a successful healthCheck.
             */
            private set

        /**
         * BASE_URL returns the stored baseUrl, while WRITE_URL re-reads JP_URL, and with it the
         * system property, on every access.
         */
        val BASE_URL: String get() = baseUrl
        val WRITE_URL: String get() = JP_URL

        // Always selects the JP server
        fun detectServer(): Pair<String, String> {
            // Resets the shared baseUrl before returning, so later BASE_URL users such as
            // getCategories and getTags see the current property value.
            baseUrl = JP_URL
            // The second element is a fixed label string wrapped in newlines; it does not depend
            // on any network check.
            val info = "\n外网: JP服务器\n"
            return JP_URL to info
        }
    }

    /**
     * The short connect timeout makes an unreachable host fail within 5 seconds, while reads may
     * take up to 30 seconds. Because one client serves every call on this instance, connections
     * are pooled and reused.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Default Gson leaves null fields out when serializing. When deserializing a class that has no
     * no-argument constructor, it skips the Kotlin constructor, so a field missing from the JSON
     * comes back as null, 0 or false instead of its declared default, even for non-null types.
     */
    private val gson = GsonBuilder().create()

    // Helper: runs the request against the JP server
    private fun <T> onJpServer(requestFn: (String) -> Result<T>): Result<T> {
        // JP server only
        baseUrl = JP_URL
        // Assigns the shared baseUrl as a side effect, then returns requestFn's Result unchanged.
        // requestFn runs on the calling thread, and execute() blocks, so callers must run off the
        // main thread.
        return requestFn(JP_URL)
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so a getToken
     * call made right after already sees the new token.
     */
    fun saveAuth(token: String, username: String, userId: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USERNAME, username)
            .putInt(KEY_USER_ID, userId)
            .apply()
    }

    /**
     * Reads preferences on every call and returns null before any login or after clearAuth.
     */
    fun getToken(): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, null)
    }

    fun getUsername(): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_USERNAME, null)
    }

    /**
     * True whenever any token is stored; it makes no check of expiry or of whether the server
     * still accepts the token.
     */
    fun isLoggedIn(): Boolean = getToken() != null

    /**
     * Removes the token, username and user id together, so isLoggedIn turns false.
     */
    fun clearAuth() {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    // === Auth ===
    data class LoginRequest(val username: String, val password: String)
    /**
     * Gson leaves a null email out of the request JSON entirely.
     */
    data class RegisterRequest(val username: String, val password: String, val email: String? = null)
    /**
     * Parsed from the success body of both login and register, which store token, user.username
     * and user.id through saveAuth.
     */
    data class AuthResponse(val token: String, val user: UserData)
    data class UserData(val id: Int, val username: String, val email: String?)

    /**
     * Posts the credentials as JSON to /api/auth/login on the URL supplied by onJpServer. A 2xx
     * response is parsed and stored, so authenticated calls that follow carry its token.
     */
    fun login(username: String, password: String): Result<AuthResponse> {
        return onJpServer { url ->
            try {
                val body = gson.toJson(LoginRequest(username, password)).toRequestBody(JSON)
                val resp = client.newCall(Request.Builder().url("$url/api/auth/login").post(body).build()).execute()
                // return@onJpServer leaves only the lambda, not login; onJpServer then hands that
                // failure back as the result.
                val respBody = resp.body?.string() ?: return@onJpServer Result.failure(Exception("Empty response"))
                if (resp.isSuccessful) {
                    val auth = gson.fromJson(respBody, AuthResponse::class.java)
                    // If the success body has no user object, auth.user is null and this line
                    // throws a NullPointerException. The catch turns it into a failure, and
                    // nothing is saved.
                    saveAuth(auth.token, auth.user.username, auth.user.id)
                    Result.success(auth)
                } else {
                    // The server's error body, for example a JSON error object, becomes the
                    // exception message.
                    Result.failure(Exception(respBody))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Uses the same flow as login against /api/auth/register, so a successful registration also
     * leaves the user logged in with the returned token.
     */
    fun register(username: String, password: String, email: String? = null): Result<AuthResponse> {
        return onJpServer { url ->
            try {
                val body = gson.toJson(RegisterRequest(username, password, email)).toRequestBody(JSON)
                val resp = client.newCall(Request.Builder().url("$url/api/auth/register").post(body).build()).execute()
                val respBody = resp.body?.string() ?: return@onJpServer Result.failure(Exception("Empty response"))
                if (resp.isSuccessful) {
                    val auth = gson.fromJson(respBody, AuthResponse::class.java)
                    saveAuth(auth.token, auth.user.username, auth.user.id)
                    Result.success(auth)
                } else {
                    Result.failure(Exception(respBody))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    // === Headers with JWT ===
    private fun authRequest(builder: Request.Builder): Request.Builder {
        // The builder is changed in place and returned for chaining. With no stored token the
        // request goes out without an Authorization header, and the server's rejection body
        // becomes the failure message.
        getToken()?.let { builder.addHeader("Authorization", "Bearer $it") }
        return builder
    }

    // === Notes ===
    data class NoteResponse(
        val id: Int,
        @SerializedName("user_id") val userId: Int,
        @SerializedName("remote_id") val remoteId: Int?,
        val title: String,
        val content: String = "",
        val category: String = "inbox",
        @SerializedName("is_done") val isDone: Boolean = false,
        val color: String = "",
        val pinned: Boolean = false,
        @SerializedName("sort_order") val sortOrder: Int? = 0,
        @SerializedName("created_at") val createdAt: Long = 0,
        @SerializedName("updated_at") val updatedAt: Long = 0,
        @SerializedName("audio_path") val audioPath: String? = "",
        @SerializedName("attachment_path") val attachmentPath: String? = "",
        val deleted: Boolean = false,
        val tags: String? = "",
        val archived: Boolean = false,
        val status: String? = "todo",
        @SerializedName("note_color") val noteColor: String? = "",
        val encrypted: Boolean = false
    )

    /**
     * Unlike NoteResponse, this has no id, userId or remoteId, and its strings are non-null with
     * defaults. The serialized names use the same snake_case keys as the response.
     */
    data class NoteRequest(
        val title: String,
        val content: String = "",
        val category: String = "inbox",
        @SerializedName("is_done") val isDone: Boolean = false,
        val color: String = "",
        @SerializedName("pinned") val pinned: Boolean = false,
        @SerializedName("sort_order") val sortOrder: Int? = 0,
        @SerializedName("created_at") val createdAt: Long = 0,
        @SerializedName("updated_at") val updatedAt: Long = 0,
        val tags: String = "",
        @SerializedName("audio_path") val audioPath: String = "",
        @SerializedName("attachment_path") val attachmentPath: String = "",
        val archived: Boolean = false,
        val deleted: Boolean = false,
        @SerializedName("note_color") val noteColor: String = "",
        val status: String = "todo",
        @SerializedName("encrypted") val encrypted: Boolean = false
    )

    data class SyncRequest(val notes: List<NoteRequest>, @SerializedName("last_sync") val lastSync: Long? = null)
    /**
     * The body of a successful sync is expected to hold both lists, and Gson maps them straight
     * into this class.
     */
    data class SyncResponse(val uploaded: List<NoteResponse>, val downloaded: List<NoteResponse>)

    /**
     * Expects a bare JSON array. For example, category "work" with syncedSince 1700 requests
     * /api/notes?category=work&since=1700, and with both left null it requests /api/notes.
     */
    fun getNotes(category: String? = null, syncedSince: Long? = null): Result<List<NoteResponse>> {
        return onJpServer { url ->
            try {
                var reqUrl = "$url/api/notes"
                // The query string starts as "?" so a length above 1 means a parameter was added;
                // with neither filter the bare path is sent. The category is URL encoded, so "&"
                // or "#" in it stays part of the value.
                var qs = "?"
                if (category != null) qs += "category=${java.net.URLEncoder.encode(category, "UTF-8")}"
                if (syncedSince != null) {
                    if (qs.length > 1) qs += "&"
                    qs += "since=$syncedSince"
                }
                if (qs.length > 1) reqUrl += qs

                val resp = client.newCall(authRequest(okhttp3.Request.Builder().url(reqUrl)).build()).execute()
                val body = resp.body?.string() ?: return@onJpServer Result.failure(Exception("Empty response"))
                if (resp.isSuccessful) {
                    // A body that is not an array makes Gson throw. The catch below returns that
                    // exception as the failure.
                    val arr = gson.fromJson(body, Array<NoteResponse>::class.java).toList()
                    Result.success(arr)
                } else {
                    Result.failure(Exception(body))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Fetches every note through getNotes and searches the list locally, so each lookup costs one
     * full list request.
     */
    fun getNoteById(noteId: Int): Result<NoteResponse> {
        val allNotes = getNotes()
        return if (allNotes.isSuccess) {
            try {
                // first throws NoSuchElementException when no note has this id, and the catch
                // returns that as the failure.
                val note = allNotes.getOrThrow().first { it.id == noteId }
                Result.success(note)
            } catch (e: Throwable) { Result.failure(e) }
        } else {
            // The !! always holds here, because a Result that is not a success always carries an
            // exception.
            Result.failure(allNotes.exceptionOrNull()!!)
        }
    }

    /**
     * Posts the note as JSON and accepts a reply either wrapped as {"note": {...}} or sent as a
     * bare note object.
     */
    fun createNote(note: NoteRequest): Result<NoteResponse> {
        return onJpServer { url ->
            try {
                val body = gson.toJson(note).toRequestBody(JSON)
                val resp = client.newCall(authRequest(okhttp3.Request.Builder().url("$url/api/notes").post(body)).build()).execute()
                val respBody = resp.body?.string() ?: return@onJpServer Result.failure(Exception("Empty"))
                if (resp.isSuccessful) {
                    val obj = org.json.JSONObject(respBody)
                    // A body that is not a JSON object, such as an array, makes JSONObject throw.
                    // The catch below turns that into a failure.
                    val noteJson = if (obj.has("note")) obj.getJSONObject("note").toString() else respBody
                    Result.success(gson.fromJson(noteJson, NoteResponse::class.java))
                } else {
                    Result.failure(Exception(respBody))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Sends a PUT to /api/notes/{id} and unwraps the reply the same way as createNote.
     */
    fun updateNote(id: Int, note: NoteRequest): Result<NoteResponse> {
        return onJpServer { url ->
            try {
                val body = gson.toJson(note).toRequestBody(JSON)
                val resp = client.newCall(authRequest(okhttp3.Request.Builder().url("$url/api/notes/$id").put(body)).build()).execute()
                val respBody = resp.body?.string() ?: return@onJpServer Result.failure(Exception("Empty"))
                if (resp.isSuccessful) {
                    val obj = org.json.JSONObject(respBody)
                    val noteJson = if (obj.has("note")) obj.getJSONObject("note").toString() else respBody
                    Result.success(gson.fromJson(noteJson, NoteResponse::class.java))
                } else {
                    Result.failure(Exception(respBody))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    fun deleteNote(id: Int): Result<Unit> {
        return onJpServer { url ->
            try {
                val resp = client.newCall(authRequest(okhttp3.Request.Builder().url("$url/api/notes/$id").delete()).build()).execute()
                // The body is not read on success, so it is closed there; string() closes it on
                // failure.
                if (resp.isSuccessful) { resp.close(); Result.success(Unit) }
                else Result.failure(Exception(resp.body?.string()))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    fun syncNotes(localNotes: List<NoteRequest>, lastSync: Long?): Result<SyncResponse> {
        return try {
            val body = gson.toJson(SyncRequest(localNotes, lastSync)).toRequestBody(JSON)
            // Sync bypasses onJpServer and posts straight to WRITE_URL; the body carries local
            // notes plus lastSync, which is omitted from JSON when null because Gson skips nulls
            // by default.
            val resp = client.newCall(authRequest(okhttp3.Request.Builder().url("$WRITE_URL/api/notes/sync").post(body)).build()).execute()
            // Here return leaves syncNotes itself, because this code is not inside a lambda.
            val respBody = resp.body?.string() ?: return Result.failure(Exception("Empty"))
            // The server's reply is expected to list the notes it accepted under uploaded and the
            // notes the client lacks under downloaded.
            if (resp.isSuccessful) Result.success(gson.fromJson(respBody, SyncResponse::class.java))
            else Result.failure(Exception(respBody))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // === Categories ===
    data class CategoryResponse(val id: Int, @SerializedName("user_id") val userId: Int, val name: String, val color: String = "")
    /**
     * sortOrder is a primitive, so it is always sent, as 0 unless set.
     */
    data class CategoryRequest(val name: String, val color: String = "", @SerializedName("sort_order") val sortOrder: Int = 0)

    /**
     * Uses BASE_URL rather than onJpServer, so it targets whatever baseUrl was last assigned by
     * any instance.
     */
    fun getCategories(): Result<List<CategoryResponse>> {
        return try {
            val resp = client.newCall(authRequest(okhttp3.Request.Builder().url("$BASE_URL/api/categories")).build()).execute()
            val respBody = resp.body?.string() ?: return Result.failure(Exception("Empty"))
            if (resp.isSuccessful) Result.success(gson.fromJson(respBody, Array<CategoryResponse>::class.java).toList())
            else Result.failure(Exception(respBody))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Posts to WRITE_URL, so it follows the current system property even when baseUrl is stale.
     */
    fun createCategory(cat: CategoryRequest): Result<CategoryResponse> {
        return try {
            val body = gson.toJson(cat).toRequestBody(JSON)
            val resp = client.newCall(authRequest(okhttp3.Request.Builder().url("$WRITE_URL/api/categories").post(body)).build()).execute()
            val respBody = resp.body?.string() ?: return Result.failure(Exception("Empty"))
            if (resp.isSuccessful) Result.success(gson.fromJson(respBody, CategoryResponse::class.java))
            else Result.failure(Exception(respBody))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // === Tags ===
    data class TagResponse(val id: Int, val name: String)
    data class TagRequest(val name: String)

    /**
     * Reads from BASE_URL like getCategories and expects a bare JSON array of id and name pairs.
     */
    fun getTags(): Result<List<TagResponse>> {
        return try {
            val resp = client.newCall(authRequest(okhttp3.Request.Builder().url("$BASE_URL/api/tags")).build()).execute()
            val respBody = resp.body?.string() ?: return Result.failure(Exception("Empty"))
            if (resp.isSuccessful) Result.success(gson.fromJson(respBody, Array<TagResponse>::class.java).toList())
            else Result.failure(Exception(respBody))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // === Health ===
    fun healthCheck(): Boolean {
        // Sends no Authorization header. Only a 2xx reply updates baseUrl, while a refused
        // connection or a timeout returns false without touching it.
        return try {
            val resp = client.newCall(Request.Builder().url("$JP_URL/api/health").build()).execute()
            // The body is never read, so the response is closed on both branches to release its
            // connection.
            if (resp.isSuccessful) { resp.close(); baseUrl = JP_URL; true }
            else { resp.close(); false }
        } catch (e: Exception) { false }
    }

    // === Attachments ===
    data class AttachmentResponse(
        val id: Int,
        @SerializedName("note_id") val noteId: Int?,
        @SerializedName("file_type") val fileType: String?,
        @SerializedName("file_path") val filePath: String?,
        @SerializedName("filename") val filename: String?,
        @SerializedName("file_size") val fileSize: Long?
    )

    /**
     * Uploads the file as a multipart form and parses the reply field by field with org.json
     * instead of Gson.
     */
    fun uploadAttachment(filePath: String, noteId: Int? = null): Result<AttachmentResponse> {
        return try {
            val file = java.io.File(filePath)
            // Checks the file before any network work, so a missing path fails without a request.
            if (!file.exists()) return Result.failure(Exception("File not found: $filePath"))

            android.util.Log.d("AiNote", "uploadAttachment: file=${file.absolutePath}, size=${file.length()}, noteId=$noteId")

            // The loop tries each URL in order and stops at the first 2xx reply; with this
            // one-entry list it makes a single attempt.
            val allUrls = listOf(JP_URL)

            var success = false
            var respBody = ""

            for (url in allUrls) {
                try {
                    // The multipart body is rebuilt for each attempt, and the file is read from
                    // disk as the request is sent.
                    val b = authRequest(okhttp3.Request.Builder().url("$url/api/attachments")).post(buildAttachmentBody(file, noteId)).build()
                    val resp = client.newCall(b).execute()
                    // respBody keeps the last server's reply text, so the final failure message
                    // can include it.
                    respBody = resp.body?.string() ?: ""

                    if (!resp.isSuccessful) {
                        resp.close()
                        continue
                    }

                    success = true
                    break
                } catch (e: Exception) {
                    // After an exception the next URL is tried, and respBody keeps whatever an
                    // earlier attempt stored, or stays empty.
                    android.util.Log.e("AiNote", "uploadAttachment failed on ${url}: ${e.message}")
                }
            }

            if (!success) {
                Result.failure(Exception("HTTP upload failed to all servers: $respBody"))
            } else {
                android.util.Log.d("AiNote", "uploadAttachment success: $respBody")
                // getInt throws when "id" is absent. The outer catch logs that and returns it as a
                // failure.
                val json = org.json.JSONObject(respBody)
                val a = AttachmentResponse(
                    id = json.getInt("id"),
                    noteId = if (json.has("note_id")) json.optInt("note_id") else null,
                    fileType = json.optString("file_type", null),
                    filePath = json.optString("file_path", null),
                    filename = json.optString("filename", null),
                    fileSize = if (json.has("file_size")) json.optLong("file_size") else null
                )
                Result.success(a)
            }
        } catch (e: Exception) {
            android.util.Log.e("AiNote", "uploadAttachment error", e)
            Result.failure(e)
        }
    }

    /**
     * Builds a form with a "file" part carrying the file's name and a generic binary type, plus a
     * "note_id" field only when one is given.
     */
    private fun buildAttachmentBody(file: java.io.File, noteId: Int?): okhttp3.RequestBody {
        val mbb = MultipartBody.Builder().setType(MultipartBody.FORM)
        mbb.addFormDataPart("file", file.name, file.asRequestBody("application/octet-stream".toMediaType()))
        if (noteId != null) mbb.addFormDataPart("note_id", noteId.toString())
        return mbb.build()
    }

    /**
     * Streams the attachment bytes to destPath. FileOutputStream creates the file or truncates an
     * existing one before writing.
     */
    fun downloadAttachment(attId: Int, destPath: String): Result<Unit> {
        return onJpServer { url ->
            try {
                val resp = client.newCall(authRequest(okhttp3.Request.Builder().url("$url/api/attachments/$attId")).build()).execute()
                if (!resp.isSuccessful) {
                    resp.close()
                    // The status code can still be read after close, so the message shows it, for
                    // example "Download failed: 404".
                    Result.failure(Exception("Download failed: ${resp.code}"))
                } else {
                    val body = resp.body ?: return@onJpServer Result.failure(Exception("Empty body"))
                    // use closes both streams even when copying throws, and that exception is
                    // caught below as a failure.
                    java.io.FileOutputStream(destPath).use { out -> body.byteStream().use { it.copyTo(out) } }
                    Result.success(Unit)
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Accepts several reply shapes: an object wrapping the list under one of three keys, or a bare
     * array.
     */
    fun getNoteAttachments(noteId: Int): Result<List<AttachmentResponse>> {
        return onJpServer { url ->
            try {
                val resp = client.newCall(authRequest(okhttp3.Request.Builder().url("$url/api/notes/$noteId/attachments")).build()).execute()
                val respBody = resp.body?.string() ?: return@onJpServer Result.failure(Exception("Empty"))
                if (resp.isSuccessful) {
                    // A body that is no JSON object, such as a bare array, reads as an empty
                    // object here and reaches the array fallback below.
                    val json = try { org.json.JSONObject(respBody) } catch (e: org.json.JSONException) { org.json.JSONObject() }
                    // Keys are checked in order, so {"data": [...]} uses data, and a reply holding
                    // both attachments and data uses attachments.
                    val arr = when {
                        json.has("attachments") -> json.getJSONArray("attachments")
                        json.has("data") -> json.getJSONArray("data")
                        json.has("files") -> json.getJSONArray("files")
                        else -> try {
                            org.json.JSONArray(respBody)
                        } catch (e: Exception) {
                            // Only the first 100 characters of the body go into the message.
                            return@onJpServer Result.failure(Exception("Unknown attachments JSON structure: ${respBody.take(100)}"))
                        }
                    }
                    val list = ArrayList<AttachmentResponse>()
                    for (i in 0 until arr.length()) {
                        // Each element is turned back into a string and parsed by Gson, so the
                        // snake_case keys map through the SerializedName annotations.
                        list.add(gson.fromJson(arr.getJSONObject(i).toString(), AttachmentResponse::class.java))
                    }
                    Result.success(list)
                } else Result.failure(Exception(respBody))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Tries each URL and returns on the first 2xx reply. A non-2xx reply throws nothing, so when
     * no exception occurred the failure's cause is null.
     */
    fun deleteAttachment(attId: Int): Result<Unit> {
        val urls = listOf(JP_URL)
        var error: Exception? = null
        for (url in urls) {
            try {
                val resp = client.newCall(authRequest(okhttp3.Request.Builder().url("$url/api/attachments/$attId")).delete().build()).execute()
                // Closing first still leaves isSuccessful readable, since the status line does not
                // depend on the body.
                resp.close()
                if (resp.isSuccessful) return Result.success(Unit)
            } catch (e: Exception) { error = e }
        }
        return Result.failure(Exception("Delete failed on all servers", error))
    }

    // === Memories ===
    data class MemoryItem(val id: Int = 0, val key: String, val value: String)

    /**
     * Expects a bare JSON array. A missing id reads as 0 through optInt, but a missing key or
     * value makes getString throw, which fails the whole list.
     */
    fun getMemories(): Result<List<MemoryItem>> {
        return onJpServer { url ->
            try {
                val resp = client.newCall(authRequest(okhttp3.Request.Builder().url("$url/api/memories")).build()).execute()
                val respBody = resp.body?.string() ?: return@onJpServer Result.failure(Exception("Empty"))
                if (resp.isSuccessful) {
                    val json = org.json.JSONArray(respBody)
                    val list = ArrayList<MemoryItem>()
                    for (i in 0 until json.length()) {
                        val obj = json.getJSONObject(i)
                        list.add(MemoryItem(
                            id = obj.optInt("id"),
                            key = obj.getString("key"),
                            value = obj.getString("value")
                        ))
                    }
                    Result.success(list)
                } else Result.failure(Exception(respBody))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Builds the body with org.json rather than Gson, and sends only key and value.
     */
    fun saveMemory(key: String, value: String): Result<Unit> {
        return try {
            val json = org.json.JSONObject().apply { put("key", key); put("value", value) }
            val body = json.toString().toRequestBody(JSON)
            // Writes go to WRITE_URL, while reads use the URL from onJpServer; both currently
            // resolve to the same host.
            val resp = client.newCall(authRequest(okhttp3.Request.Builder().url("$WRITE_URL/api/memories").post(body)).build()).execute()
            if (resp.isSuccessful) { resp.close(); Result.success(Unit) }
            else Result.failure(Exception(resp.body?.string()))
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Sends every memory as a key/value object in one array, leaving out the ids. An empty list
     * posts "[]".
     */
    fun syncMemories(memories: List<MemoryItem>): Result<Unit> {
        return try {
            val json = org.json.JSONArray().apply {
                for (m in memories) put(org.json.JSONObject().apply { put("key", m.key); put("value", m.value) })
            }
            val body = json.toString().toRequestBody(JSON)
            val resp = client.newCall(authRequest(okhttp3.Request.Builder().url("$WRITE_URL/api/memories/sync").post(body)).build()).execute()
            // Only a successful reply is closed without reading; on failure string() reads the
            // body and closes it.
            if (resp.isSuccessful) { resp.close(); Result.success(Unit) }
            else Result.failure(Exception(resp.body?.string()))
        } catch (e: Exception) { Result.failure(e) }
    }
}
