/*
 * Holds MainToolsBase, the shared fixture for MainActivity tool tests, and MainToolsTest.
 * MainToolsTest covers crash-log upload, export and import, stats, the AI panel, photo, OCR, voice
 * and drawing capture, the update flow and start-up sync. Each test starts stubs and a fresh
 * database, launches MainActivity with start(), or startSynced() when logged in, and drives
 * buttons with click() and list dialogs with pick(). Activities started for a result are answered
 * with result(). Outcomes are read from the database, the stub server, toasts and the intents the
 * activity started.
 */
package com.telravan.ainote

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.util.zip.ZipFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Shared set-up for the main screen's tools: stubs on loopback, a fresh database, MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
abstract class MainToolsBase {
    /**
     * Set by start(). Reading it before start() throws, since it is lateinit.
     */
    lateinit var a: MainActivity
    val app get() = RuntimeEnvironment.getApplication()
    @Before fun startStubs() {
        stubs.Stubs.startAll(); NoteDbHelper.resetInstance()
        // FileProvider keeps the roots of the first test's files dir; each test has its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
    @After fun closeDb() = NoteDbHelper.resetInstance()

    fun db() = NoteDbHelper.getInstance(app)
    fun prefs(name: String = "ainote_settings") = app.getSharedPreferences(name, 0)
    /**
     * Returns the client it registered with, so tests can read and write the server as that user.
     */
    fun login() = ApiClient(app).also { it.register("u" + System.nanoTime(), "pw").getOrThrow() }
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { a = it; idle() }
    /**
     * Waits for last_sync to be written and refreshing to stop, meaning the start-up sync has
     * completed, not just begun.
     */
    fun startSynced() = start().also { idleUntil { prefs("ainote_sync").contains("last_sync") && a.swipeRefresh?.isRefreshing == false } }
    /**
     * Idles after each click so whatever the click posted to the main looper has run.
     */
    fun click(id: Int) { a.findViewById<View>(id).performClick(); idle() }
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks position i in the latest dialog's list and idles so the chosen action runs.
     */
    fun pick(i: Int) { dialog().listView.performItemClick(null, i, 0); idle() }
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Flattens a view tree depth-first, each parent before its children.
     */
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Takes the activity started for a result and feeds RESULT_OK with data back to MainActivity.
     * After idling, it returns the launching intent so tests can check what was asked for.
     */
    fun result(data: Intent) = shadowOf(a).nextStartedActivityForResult.also {
        shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, data); idle()
    }.intent
}

class MainToolsTest : MainToolsBase() {
    @Test fun crashLogIsUploadedThenRemoved() {
        login()
        // A crash.log in the external files dir is uploaded at start and then deleted. The wait
        // ends when the file is gone.
        val log = File(app.getExternalFilesDir(null), "crash.log").apply { writeText("Crash: java.lang.IllegalStateException: boom") }
        start()
        idleUntil { !log.exists() }
        assertTrue(stubs.Stubs.appServer.logs.any { it["logs"].asString == "Crash: java.lang.IllegalStateException: boom" })
    }

    @Test fun exportAsZipAsTextAndOneNote() {
        // Two notes share the title 周报, so the zip must name them 周报.md and 周报_2.md. updatedAt 2
        // against 1 decides which one keeps the bare name.
        db().insert(Note(title = "周报", content = "本周完成导出", updatedAt = 2)); db().insert(Note(title = "菜谱", content = "番茄"))
        db().insert(Note(title = "周报", content = "上周", updatedAt = 1))
        start(); click(R.id.btnExport); pick(0)
        assertEquals("application/zip", shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        ZipFile(File(a.getExternalFilesDir(null), "export").listFiles()!!.single()).use {
            // Zip entries use a blank line after the heading and end with a newline. The shared
            // text below puts the content directly under the heading.
            assertEquals("# 周报\n\n本周完成导出\n", it.getInputStream(it.getEntry("周报.md")).reader().readText())
            assertEquals("# 周报\n\n上周\n", it.getInputStream(it.getEntry("周报_2.md")).reader().readText())
        }
        click(R.id.btnExport); pick(1)
        val all = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(all, "# 周报\n本周完成导出" in all && "# 菜谱\n番茄" in all)
        // Option 2 opens a second list of note titles, and the item is picked by matching its
        // title, not by a fixed position.
        click(R.id.btnExport); pick(2); pick(dialog().listView.adapter.let { ad -> (0 until ad.count).first { ad.getItem(it) == "菜谱" } })
        assertEquals("# 菜谱\n番茄", shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun importMarkdownTakesHeadingOrFileName() {
        // One file has its heading after a preamble line, and the other has no heading at all. The
        // title comes from the heading, or otherwise from the file name without .md.
        val md = File(app.cacheDir, "plan.md").apply { writeText("前言\n# 旅行计划\n- 订票") }
        val plain = File(app.cacheDir, "购物.md").apply { writeText("- 牛奶") }
        start(); click(R.id.btnExport); pick(3)
        // Import opens ACTION_OPEN_DOCUMENT, and the returned Uri is read into a new note.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, result(Intent().setData(Uri.fromFile(md))).action)
        idleUntil { db().getAll().any { it.title == "旅行计划" && "订票" in it.content } }
        click(R.id.btnExport); pick(3); result(Intent().setData(Uri.fromFile(plain)))
        idleUntil { db().getAll().any { it.title == "购物" } }
    }

    @Test fun statsCountCategoriesTrashAndArchive() {
        db().insert(Note(title = "a", category = "todo")); db().insert(Note(title = "b"))
        // The deleted note and the archived note are counted only under trash and archive, so the
        // total 全部 is 2.
        db().softDelete(db().insert(Note(title = "c"))); db().insert(Note(title = "d", archived = true))
        start(); click(R.id.btnStats)
        val msg = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(msg, "todo: 1" in msg && "inbox: 1" in msg && "全部: 2" in msg && "回收站: 1" in msg && "归档: 1" in msg)
    }

    @Test fun aiChatSendsMessageWithMemories() {
        // The memory saved here must show up in the reply, so stored memories go out with the
        // message.
        MemoryDbHelper(app).save("城市", "上海")
        start(); click(R.id.fabAi)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardAiPanel).visibility)
        a.findViewById<EditText>(R.id.etInput).setText("你好"); click(R.id.btnSend)
        // isSending is still true after the click's idle, so the request finishes off the main
        // looper.
        assertTrue(a.isSending)
        idleUntil { !a.isSending }
        assertTrue(text(R.id.tvAiReply), text(R.id.tvAiReply).startsWith("收到：你好") && "城市: 上海" in text(R.id.tvAiReply))
        // Minimize hides only the panel content, clear empties the reply, and hide removes the
        // whole card.
        click(R.id.btnMinimizeAi); assertEquals(View.GONE, a.findViewById<View>(R.id.aiPanelContent).visibility)
        click(R.id.btnClear); assertEquals("", text(R.id.tvAiReply))
        click(R.id.btnHideAi); assertEquals(View.GONE, a.findViewById<View>(R.id.cardAiPanel).visibility)
    }

    @Test fun quickPhotoBecomesImageNote() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        start(); click(R.id.btnQuick)
        // An 8 by 8 bitmap in the data extra stands for the camera result, and it is saved as an
        // attachment file.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, result(Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))).action)
        idleUntil { db().getAll().any { it.title == "图片笔记" } }
        val path = db().getAll().single().attachmentPath
        assertTrue(path, "/attachments/photo_" in path && File(path).length() > 0)
    }

    /**
     * NATIVE graphics mode draws real pixels, so the text drawn on the bitmap can be recognised.
     * The 30-second wait allows for recognition time.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun cameraPhotoTextBecomesOcrNote() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val photo = Bitmap.createBitmap(480, 140, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply { drawColor(Color.WHITE); drawText("HELLO 42", 20f, 95f, Paint().apply { textSize = 72f; color = Color.BLACK }) }
        }
        start(); click(R.id.btnCamera); result(Intent().putExtra("data", photo))
        idleUntil(30000) { a.adapter.notesList.any { it.title.startsWith("OCR:") } }
        assertTrue("HELLO 42" in db().getAll().single().content)
    }

    @Test fun voiceRecordingBecomesNoteWithOrWithoutSpeech() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start(); click(R.id.btnVoice)
        // While recording, the button's contentDescription shows the elapsed time.
        assertTrue(a.findViewById<View>(R.id.btnVoice).contentDescription.startsWith("录音中 00:0"))
        click(R.id.btnVoice)
        // Without a recognition service, stopping saves a note with the audio path and a 0-second
        // duration, and recordTimer is cleared.
        idleUntil { db().getAll().any { it.audioPath.matches(Regex(".*/attachments/voice_\\d+\\.m4a")) && it.content == "[录音]\n时长: 0秒" } }
        assertEquals(null, MainActivity.recordTimer)
        // 装上语音识别服务后,识别出的文字成为笔记内容
        val asr = android.content.ComponentName("demo.asr", "demo.asr.Service")
        // Registering a service for RecognitionService's interface lets the app use speech
        // recognition. The results triggered below then become the note content next to the audio
        // file.
        shadowOf(app.packageManager).addServiceIfNotPresent(asr)
        shadowOf(app.packageManager).addIntentFilterForService(asr, android.content.IntentFilter(android.speech.RecognitionService.SERVICE_INTERFACE))
        click(R.id.btnVoice); click(R.id.btnVoice)
        shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("明天买牛奶")) })
        idleUntil { db().getAll().any { it.content == "明天买牛奶" && it.audioPath.endsWith(".m4a") } }
    }

    @Test fun doodleResultBecomesSyncedNoteWithAttachment() {
        val api = login()
        startSynced(); click(R.id.btnDrawing)
        val png = File(app.cacheDir, "doodle.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The drawing screen's returned path becomes the note's attachment, and after sync the
        // file is uploaded to the server under its own name.
        assertEquals(DoodleActivity::class.java.name, result(Intent().putExtra("path", png.path)).component!!.className)
        idleUntil { toast() == "手绘已保存" }
        val n = db().getAll().single()
        assertEquals(png.path, n.attachmentPath)
        assertEquals("doodle.png", api.getNoteAttachments(n.syncId!!).getOrThrow().single().filename)
    }

    @Test fun updateCheckOffersNewerVersionAndInstalls() {
        val server = stubs.Stubs.appServer
        // The stub reports version 2 so start-up offers an update. The finally block restores
        // version 1 because later tests expect no update dialog.
        server.versionCode = 2; server.versionName = "2.0"; server.changelog = "修复同步"
        try {
            start(); idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertEquals("发现新版本 v2.0\n修复同步", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleUntil { toast() == "下载完成,正在安装..." }
            assertEquals("application/vnd.android.package-archive", shadowOf(a).nextStartedActivity.type)
            // The download is saved as ainote-<version>.apk in external files, and an install
            // intent with the package-archive type follows.
            assertTrue(File(a.getExternalFilesDir(null), "ainote-2.0.apk").readText().startsWith("AI Note 2.0"))
        } finally { server.versionCode = 1; server.versionName = "1.0"; server.changelog = "" }
    }

    @Test fun syncAtStartPushesNotesAttachmentsAndMemories() {
        val api = login()
        // The offline note and its attachment are pushed at start. Memories move both ways: the
        // server's 云端 is stored locally, and the local 本地 is sent up.
        val pic = File(app.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(9, 9)) }
        val id = db().insert(Note(title = "离线写的", attachmentPath = pic.path))
        MemoryDbHelper(app).save("本地", "1"); api.saveMemory("云端", "2")
        startSynced()
        val sid = db().getNoteById(id)!!.syncId!!
        assertEquals("离线写的", api.getNotes().getOrThrow().single { it.id == sid }.title)
        assertEquals("p.jpg", api.getNoteAttachments(sid).getOrThrow().single().filename)
        assertEquals("2", MemoryDbHelper(app).get("云端"))
        assertTrue(api.getMemories().getOrThrow().any { it.key == "本地" && it.value == "1" })
    }
}
