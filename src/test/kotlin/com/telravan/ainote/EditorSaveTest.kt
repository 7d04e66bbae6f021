/*
 * Holds top-level helpers that the editor tests in this package share, plus EditorSaveTest. The
 * helpers open the editor, log in against the stubs, wait on the main looper and work
 * AlertDialogs. EditorSaveTest checks what saving a note does: the local row, the server copy,
 * attachment upload, versions, toasts and the widget broadcast.
 */
package com.telravan.ainote

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

internal val app get() = RuntimeEnvironment.getApplication()

/**
 * Repeatedly runs queued main-looper tasks and then tests cond. The sleep gives background threads
 * time to post results, and check throws IllegalStateException once the timeout passes.
 */
internal fun idleUntil(timeoutMs: Long = 15000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * A note_id of 0 opens a blank editor whose save creates a new note, filed under category "inbox".
 */
internal fun openEditor(noteId: Long = 0L): NoteEditorActivity = Robolectric.buildActivity(NoteEditorActivity::class.java,
    Intent(app, NoteEditorActivity::class.java).putExtra("note_id", noteId).putExtra("category", "inbox")).setup().get()

/**
 * Starts the stubs and registers a unique user, so the returned client is logged in.
 */
internal fun login(): ApiClient {
    stubs.Stubs.startAll()
    return ApiClient(app).also { it.register("ed${System.nanoTime()}", "secret123").getOrThrow() }
}

internal fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

/** First view of the given class in the tree. */
internal fun <T : View> View.first(cls: Class<T>): T? = if (cls.isInstance(this)) cls.cast(this)
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).first(cls) } }

internal fun typeIntoDialog(text: String) {
    val d = latestDialog()
    // Fills the first EditText found in the dialog, then confirms.
    d.window!!.decorView.first(EditText::class.java)!!.setText(text)
    clickPositive()
}

/** The dialog's button handler posts its click, so the looper runs it. */
internal fun clickPositive() {
    latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class EditorSaveTest {
    /**
     * A getter, so each access fetches whatever singleton exists after a reset.
     */
    private val db get() = NoteDbHelper.getInstance(app)

    /**
     * Resetting before and after each test gives every test a fresh helper.
     */
    @Before fun setUp() = NoteDbHelper.resetInstance()
    @After fun tearDown() = NoteDbHelper.resetInstance()

    private fun save(a: NoteEditorActivity) {
        shadowOf(a).clickMenuItem(R.id.action_save)
        // Saving completes asynchronously, and the activity finishes only when it is done.
        idleUntil { a.isFinishing }
    }

    @Test fun newNoteIsSavedSyncedAndItsAttachmentUploaded() {
        val api = login()
        val a = openEditor()
        a.findViewById<EditText>(R.id.etEditorTitle).setText("购物")
        a.etContent.setText("牛奶 面包")
        val src = File(app.filesDir, "milk.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        a.findViewById<View>(R.id.btnImage).performClick()
        // Answers the picker intent started by the image button with a file Uri, as if the user
        // chose milk.png.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src)))
        assertEquals(1, a.findViewById<ViewGroup>(R.id.attachmentContainer).childCount)
        save(a)
        // single() also checks that exactly one note was stored.
        val note = db.getAll().single()
        assertEquals("购物", note.title)
        // The picked image is copied into an attachments directory, not kept at its source path.
        assertTrue(note.attachmentPath.contains("/attachments/"))
        val sid = note.syncId!!
        assertEquals("牛奶 面包", api.getNotes().getOrThrow().single { it.id == sid }.content)
        assertEquals(1, api.getNoteAttachments(sid).getOrThrow().size)
        assertEquals("笔记已创建，开始上传1个附件...", ShadowToast.getTextOfLatestToast())
    }

    @Test fun editKeepsAVersionAndResyncs() {
        val api = login()
        // The server note is created first so the local row carries its syncId and saving updates
        // it.
        val sid = api.createNote(Note(title = "周报", content = "初稿").toRequest()).getOrThrow().id
        val id = db.insert(Note(title = "周报", content = "初稿", syncId = sid))
        val a = openEditor(id)
        // The word count here counts characters: "初稿" gives 2.
        assertEquals("2 字", a.findViewById<android.widget.TextView>(R.id.tvWordCount).text.toString())
        a.etContent.setText("定稿")
        save(a)
        // The content from before the save is kept as one version.
        assertEquals("初稿", db.getVersions(id).single().content)
        assertEquals("定稿", db.getNoteById(id)!!.content)
        assertEquals("定稿", api.getNotes().getOrThrow().single { it.id == sid }.content)
        assertEquals("笔记已重新同步到服务器", ShadowToast.getTextOfLatestToast())
    }

    @Test fun serverRefusalShowsSyncFailure() {
        login()
        // No server note with id 987654 belongs to this user, so the update is refused.
        val id = db.insert(Note(title = "孤儿", content = "x", syncId = 987654))
        val a = openEditor(id)
        save(a)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("同步失败"))
    }

    @Test fun offlineSaveTitlesFromFirstLineAndStaysUnsynced() {
        // No login happens here, so the save stays local.
        val a = openEditor()
        a.etContent.setText("第一行\n第二行")
        save(a)
        val note = db.getAll().single()
        // With an empty title, the first line of the content becomes the title.
        assertEquals("第一行", note.title)
        assertNull(note.syncId)
        // Saving sends the widget-refresh broadcast.
        assertNotNull(shadowOf(app).broadcastIntents.firstOrNull { it.action == NoteWidget.UPDATE_WIDGET })
    }

    @Test fun emptyNoteIsNotSaved() {
        val a = openEditor()
        // No idling is needed because the empty check rejects the save straight away.
        shadowOf(a).clickMenuItem(R.id.action_save)
        assertFalse(a.isFinishing)
        assertEquals("标题和内容不能都为空", ShadowToast.getTextOfLatestToast())
        assertTrue(db.getAll().isEmpty())
    }
}
