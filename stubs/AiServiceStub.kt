// A plain stand-in for an AI model: it stands in for the chat-completion service (https://api.minimax.chat) that
// AiSummary, GenerateAutoTags, OcrImage and the main screen's AI chat call. No model runs here; each answer is computed
// from the request: a summary is the note's first sentence, tags are the note's own words, a chat reply repeats the
// message with the memories sent in the system message, and a picture (image_url data URL) is read by Debian's
// tesseract-ocr. Answers are OpenAI-style {"choices":[{"message":{"role":"assistant","content":...}}]}.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64

class AiServiceStub {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/") { ex ->
            val reply = try {
                if (ex.requestMethod != "POST" || ex.requestURI.path !in setOf("/v1/text/chatcompletion_v2", "/v1/chat/completions")) 404 to err("not found")
                else 200 to answer(JsonParser.parseString(String(ex.requestBody.readBytes())).asJsonObject)
            } catch (e: Exception) { 400 to err(e.toString()) }
            val bytes = Gson().toJson(reply.second).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(reply.first, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun err(msg: String) = mapOf("error" to mapOf("message" to msg))

    private fun answer(req: JsonObject): Any {
        val msgs = req.getAsJsonArray("messages").map { it.asJsonObject }
        val system = msgs.filter { it["role"].asString == "system" }.joinToString("\n") { text(it["content"]) }
        val user = msgs.lastOrNull { it["role"].asString == "user" }?.get("content")
        val image = (user as? com.google.gson.JsonArray)?.map { it.asJsonObject }?.firstOrNull { it["type"]?.asString == "image_url" }
        val head = system.substringBefore("\n\n"); val note = system.substringAfter("\n\n").trim()
        val content = when {
            image != null -> ocr(image.getAsJsonObject("image_url")["url"].asString) ?: return err("图片中未识别到文字")
            "摘要" in head -> note.split(Regex("(?<=[。！？.!?])|\n")).firstOrNull { it.isNotBlank() }.orEmpty().trim().take(100)
            "标签" in head -> note.replace(Regex("标题：|内容："), " ").split(Regex("[^\\p{L}\\p{N}]+"))
                .flatMap { w -> if (w.length <= 4) listOf(w) else if (Character.isIdeographic(w.codePointAt(0))) w.chunked(2) else emptyList() }
                .filter { it.length >= 2 }.distinct().take(5).joinToString(",")
            else -> "收到：" + text(user) + system.lines().map { it.trim().removePrefix("-").trim() }
                .filter { it.substringAfter(':', "").isNotBlank() || it.substringAfter('：', "").isNotBlank() }.let { if (it.isEmpty()) "" else "\n我记得：" + it.joinToString("；") }
        }
        // Only choices is sent; a real chat-completion response also carries fields such as id,
        // model and usage.
        return mapOf("choices" to listOf(mapOf("index" to 0, "message" to mapOf("role" to "assistant", "content" to content))))
    }

    private fun text(c: JsonElement?): String = when {
        c == null || c.isJsonNull -> ""
        c.isJsonArray -> c.asJsonArray.mapNotNull { it.asJsonObject["text"]?.asString }.joinToString("\n")
        else -> c.asString
    }

    /** The picture's text as tesseract reads it, or null when it finds none. */
    private fun ocr(dataUrl: String): String? {
        val f = File.createTempFile("ainote-ocr", ".jpg")
        try {
            f.writeBytes(Base64.getDecoder().decode(dataUrl.substringAfter("base64,")))
            val p = ProcessBuilder("tesseract", f.path, "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            return p.inputStream.bufferedReader().readText().also { p.waitFor() }.trim().ifEmpty { null }
        } finally { f.delete() }
    }
}
