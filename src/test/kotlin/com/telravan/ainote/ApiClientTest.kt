/*
 * Tests ApiClient against the local stub servers started by Stubs.startAll, with a fresh user
 * registered for each test instance. The tests cover authentication, notes with a category filter
 * and incremental sync, an attachment round trip, categories, tags and memories. The last test
 * points the client at a throwaway HttpServer that returns crafted bodies, to check which replies
 * fail and which parse. The server address comes from the system property ainote.server.url, and
 * ApiClient.detectServer is called after every change to it.
 */
package com.telravan.ainote

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private lateinit var api: ApiClient
    /**
     * A nanoTime-based name keeps each register call from colliding with an existing username,
     * which would fail as registerLoginAndRefusals shows.
     */
    private val name = "u${System.nanoTime()}"

    @Before fun setUp() {
        Stubs.startAll()
        api = ApiClient(RuntimeEnvironment.getApplication())
    }

    /**
     * register both creates the account and leaves the client holding the returned token.
     */
    private fun login() = api.register(name, "pw", "$name@example.com").getOrThrow()

    @Test fun healthCheckReachesTheServer() {
        assertTrue(api.healthCheck())
        assertEquals(System.getProperty("ainote.server.url"), ApiClient.BASE_URL)
    }

    @Test fun registerLoginAndRefusals() {
        val auth = login()
        assertEquals(name, auth.user.username)
        assertEquals(auth.token, api.getToken())
        // Registering the same name again must fail even without an email.
        assertTrue(api.register(name, "other").isFailure)
        api.clearAuth()
        assertTrue(api.login(name, "wrong").isFailure)
        assertFalse(api.isLoggedIn())
        // Once clearAuth has run, calls that need a token fail.
        assertTrue(api.getNotes().isFailure)
        assertEquals(auth.user.id, api.login(name, "pw").getOrThrow().user.id)
        assertEquals(name, api.getUsername())
    }

    @Test fun notesAndSync() {
        login()
        val n = api.createNote(ApiClient.NoteRequest("买菜", "牛奶", category = "todo", tags = "生活")).getOrThrow()
        api.createNote(ApiClient.NoteRequest("日记"))
        assertEquals(listOf(n.id), api.getNotes("todo").getOrThrow().map { it.id })
        assertEquals("买菜和水果", api.updateNote(n.id, ApiClient.NoteRequest("买菜和水果", category = "todo")).getOrThrow().title)
        // since is taken after the last change, and the sleep makes any later change strictly
        // newer, so the query right after it returns nothing.
        val since = System.currentTimeMillis()
        Thread.sleep(5)
        assertTrue(api.getNotes(syncedSince = since).getOrThrow().isEmpty())
        api.updateNote(n.id, ApiClient.NoteRequest("已买", category = "todo", isDone = true))
        // Only the "已买" update happened after since, so exactly that note is downloaded while the
        // offline note is uploaded.
        val sync = api.syncNotes(listOf(ApiClient.NoteRequest("离线笔记")), since).getOrThrow()
        assertEquals(listOf("离线笔记"), sync.uploaded.map { it.title })
        assertEquals(listOf("已买"), sync.downloaded.map { it.title })
        // A null since downloads every note: 已买, 日记 and 离线笔记, three in all.
        assertEquals(3, api.syncNotes(emptyList(), null).getOrThrow().downloaded.size)
        assertTrue(api.deleteNote(n.id).isSuccess)
        assertFalse(api.getNotes().getOrThrow().any { it.id == n.id })
    }

    @Test fun attachmentsUpAndDown() {
        login()
        val note = api.createNote(ApiClient.NoteRequest("照片")).getOrThrow()
        // The file holds 3000 bytes of a repeating 0..255 pattern, which is compared byte for byte
        // after download.
        val f = File.createTempFile("att", ".jpg").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val a = api.uploadAttachment(f.path, note.id).getOrThrow()
        assertEquals(3000L, a.fileSize)
        assertEquals(listOf(a.id), api.getNoteAttachments(note.id).getOrThrow().map { it.id })
        val dest = File.createTempFile("down", ".jpg")
        assertTrue(api.downloadAttachment(a.id, dest.path).isSuccess)
        assertTrue(f.readBytes().contentEquals(dest.readBytes()))
        assertTrue(api.deleteAttachment(a.id).isSuccess)
        assertTrue(api.downloadAttachment(a.id, dest.path).isFailure)
        // A path to a file that does not exist fails as a Result, not as a thrown exception.
        assertTrue(api.uploadAttachment(f.path + ".missing").isFailure)
    }

    @Test fun categoriesAndTags() {
        login()
        assertEquals("工作", api.createCategory(ApiClient.CategoryRequest("工作", "#FF0000")).getOrThrow().name)
        assertEquals(listOf("工作"), api.getCategories().getOrThrow().map { it.name })
        api.createNote(ApiClient.NoteRequest("a", tags = "生活, 购物"))
        api.createNote(ApiClient.NoteRequest("b", tags = "购物,旅行"))
        // Tags come back trimmed, de-duplicated and in first-seen order: "生活, 购物" plus "购物,旅行"
        // gives 生活, 购物, 旅行.
        assertEquals(listOf("生活", "购物", "旅行"), api.getTags().getOrThrow().map { it.name })
    }

    @Test fun memoriesByKey() {
        login()
        assertTrue(api.saveMemory("name", "小明").isSuccess)
        // Memories are keyed, so syncing name=小红 replaces the earlier 小明.
        assertTrue(api.syncMemories(listOf(ApiClient.MemoryItem(key = "city", value = "上海"), ApiClient.MemoryItem(key = "name", value = "小红"))).isSuccess)
        assertEquals(mapOf("name" to "小红", "city" to "上海"), api.getMemories().getOrThrow().associate { it.key to it.value })
    }

    @Test fun emptyBodyUnknownShapeAndMalformedJsonFailButABareAttachmentArrayIsRead() {
        val token = login().token
        var reply = ""
        // Port 0 lets the OS pick a free port. Every path answers 200 with whatever reply
        // currently holds, and -1 means no response body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val bytes = reply.toByteArray()
            ex.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        val stubUrl = System.getProperty("ainote.server.url")
        try {
            System.setProperty("ainote.server.url", "http://127.0.0.1:${server.address.port}")
            ApiClient.detectServer()
            // An empty body makes login fail, and the next assertion shows the previous token is
            // kept.
            assertTrue(api.login(name, "pw").isFailure)
            assertEquals(token, api.getToken())
            assertTrue(api.createNote(ApiClient.NoteRequest("x")).isFailure)
            reply = """{"items":[]}"""
            val e = api.getNoteAttachments(1).exceptionOrNull()!!
            // An object without a recognised shape is rejected, while the bare array on the next
            // request is read.
            assertTrue(e.message!!.startsWith("Unknown attachments JSON structure"))
            reply = """[{"id":7,"note_id":1,"filename":"a.jpg"}]"""
            assertEquals(listOf(7), api.getNoteAttachments(1).getOrThrow().map { it.id })
            reply = "<html>"
            assertTrue(api.getMemories().isFailure)
        } finally {
            server.stop(0)
            System.setProperty("ainote.server.url", stubUrl)
            ApiClient.detectServer()
        }
    }
}
