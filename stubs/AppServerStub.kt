// Stands in for the app's server (ApiClient's host, https://api-server.example): a small in-memory server for every
// path ApiClient and uploadLogs call, plus the update check (GET /api/version) and the apk file it points to.
// Users, tokens, notes, categories, attachments, memories and logs live in memory; each user's data is kept apart
// by the bearer token. Health, register, login, version and the download are open; everything else needs a token.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLConnection
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class AppServerStub {
    private class User(val id: Int, val name: String, val password: String, val email: String?) {
        val notes = LinkedHashMap<Int, JsonObject>(); val changed = HashMap<Int, Long>()
        val categories = ArrayList<JsonObject>(); val memories = LinkedHashMap<String, String>()
        val files = LinkedHashMap<Int, Pair<JsonObject, ByteArray>>()
    }
    private val gson = Gson()
    private val users = HashMap<String, User>(); private val tokens = HashMap<String, User>()
    private var nextId = 1
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"
    /** Bodies posted to /api/log (logs, device, tag), oldest first. */
    val logs: MutableList<JsonObject> = CopyOnWriteArrayList()
    /** What GET /api/version answers; download_url points at this server's apk. */
    @Volatile var versionCode = 1
    @Volatile var versionName = "1.0"
    @Volatile var changelog = ""
    @Volatile var forceUpdate = false

    init {
        server.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { send(ex, 500, mapOf("error" to e.toString())) }
        }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path; val body = ex.requestBody.readBytes()
        val query = ex.requestURI.query.orEmpty().split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        when (path) {
            "/api/health" -> return send(ex, 200, mapOf("status" to "ok"))
            "/api/version" -> return send(ex, 200, mapOf("version_code" to versionCode, "version_name" to versionName,
                "changelog" to changelog, "force_update" to forceUpdate, "download_url" to "$url/download/ainote-$versionName.apk"))
            "/api/auth/register", "/api/auth/login" -> return auth(ex, path.endsWith("register"), json(body))
        }
        if (path.startsWith("/download/")) return send(ex, 200, "AI Note $versionName (stub apk)".toByteArray(), "application/vnd.android.package-archive")
        val u = synchronized(this) { tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] }
            ?: return send(ex, 401, mapOf("error" to "未登录"))
        val seg = path.removePrefix("/api/").split('/')
        val id = seg.getOrNull(1)?.toIntOrNull()
        val route = ex.requestMethod + " " + seg.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }
        synchronized(this) {
            when (route) {
                "GET notes" -> send(ex, 200, u.notes.values.filter { n ->
                    (query["category"] == null || n["category"]?.asString == query["category"]) &&
                        (query["since"] == null || u.changed[n["id"].asInt]!! > query["since"]!!.toLong())
                })
                "POST notes" -> send(ex, 200, saveNote(u, json(body), null))
                "PUT notes/#" -> if (id in u.notes) send(ex, 200, saveNote(u, json(body), id)) else send(ex, 404, mapOf("error" to "笔记不存在"))
                "DELETE notes/#" -> if (u.notes.remove(id) != null) send(ex, 200, mapOf("ok" to true)) else send(ex, 404, mapOf("error" to "笔记不存在"))
                "POST notes/sync" -> {
                    val req = json(body); val since = req["last_sync"]?.asLong
                    val up = req.getAsJsonArray("notes").map { saveNote(u, it.asJsonObject, null) }
                    val down = u.notes.values.filter { n -> n !in up && (since == null || u.changed[n["id"].asInt]!! > since) }
                    send(ex, 200, mapOf("uploaded" to up, "downloaded" to down))
                }
                "GET notes/#/attachments" -> send(ex, 200, mapOf("attachments" to u.files.values.map { it.first }.filter { it["note_id"]?.asInt == id }))
                "POST attachments" -> {
                    val parts = multipart(ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary="), body)
                    val (name, bytes) = parts["file"] ?: return send(ex, 400, mapOf("error" to "缺少文件"))
                    val a = JsonObject(); val aid = nextId++
                    a.addProperty("id", aid); parts["note_id"]?.let { a.addProperty("note_id", String(it.second).toInt()) }
                    a.addProperty("file_type", URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream")
                    a.addProperty("file_path", "/api/attachments/$aid"); a.addProperty("filename", name); a.addProperty("file_size", bytes.size)
                    u.files[aid] = a to bytes; send(ex, 200, a)
                }
                "GET attachments/#" -> u.files[id]?.let { send(ex, 200, it.second, "application/octet-stream") } ?: send(ex, 404, mapOf("error" to "附件不存在"))
                "DELETE attachments/#" -> if (u.files.remove(id) != null) send(ex, 200, mapOf("ok" to true)) else send(ex, 404, mapOf("error" to "附件不存在"))
                "GET categories" -> send(ex, 200, u.categories)
                "POST categories" -> send(ex, 200, json(body).also { it.addProperty("id", nextId++); it.addProperty("user_id", u.id); u.categories += it })
                "GET tags" -> send(ex, 200, u.notes.values.flatMap { n -> n["tags"]?.asString.orEmpty().split(',').map { it.trim() } }
                    .filter { it.isNotEmpty() }.distinct().mapIndexed { i, t -> mapOf("id" to i + 1, "name" to t) })
                "GET memories" -> send(ex, 200, u.memories.entries.mapIndexed { i, (k, v) -> mapOf("id" to i + 1, "key" to k, "value" to v) })
                "POST memories" -> json(body).let { u.memories[it["key"].asString] = it["value"].asString; send(ex, 200, mapOf("ok" to true)) }
                "POST memories/sync" -> {
                    JsonParser.parseString(String(body)).asJsonArray.map { it.asJsonObject }.forEach { u.memories[it["key"].asString] = it["value"].asString }
                    send(ex, 200, mapOf("ok" to true))
                }
                "POST log" -> { logs += json(body).also { it.addProperty("user", u.name) }; send(ex, 200, mapOf("ok" to true)) }
                else -> send(ex, 404, mapOf("error" to "no route $route"))
            }
        }
    }

    @Synchronized private fun auth(ex: HttpExchange, register: Boolean, req: JsonObject) {
        val name = req["username"]?.asString.orEmpty(); val pw = req["password"]?.asString.orEmpty()
        val u = if (register) {
            if (name.isEmpty() || pw.isEmpty()) return send(ex, 400, mapOf("error" to "用户名和密码不能为空"))
            if (name in users) return send(ex, 409, mapOf("error" to "用户名已存在"))
            User(nextId++, name, pw, req["email"]?.asString).also { users[name] = it }
        } else users[name]?.takeIf { it.password == pw } ?: return send(ex, 401, mapOf("error" to "用户名或密码错误"))
        val token = UUID.randomUUID().toString(); tokens[token] = u
        send(ex, 200, mapOf("token" to token, "user" to mapOf("id" to u.id, "username" to u.name, "email" to u.email)))
    }

    private fun saveNote(u: User, n: JsonObject, id: Int?): JsonObject {
        val nid = id ?: nextId++
        n.addProperty("id", nid); n.addProperty("user_id", u.id)
        u.notes[nid] = n; u.changed[nid] = System.currentTimeMillis()
        return n
    }

    private fun json(body: ByteArray) = JsonParser.parseString(String(body)).asJsonObject

    /** Form parts by name: (file name, bytes). */
    private fun multipart(boundary: String, body: ByteArray) = String(body, Charsets.ISO_8859_1).split("--$boundary")
        .filter { "\r\n\r\n" in it }.associate { p ->
            val head = p.substringBefore("\r\n\r\n")
            Regex(" name=\"([^\"]*)\"").find(head)!!.groupValues[1] to
                (Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty() to
                    p.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }

    private fun send(ex: HttpExchange, code: Int, body: Any, type: String = "application/json; charset=utf-8") {
        val bytes = body as? ByteArray ?: (body as? String ?: gson.toJson(body)).toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
