/*
 * Tests NoteViewerActivity on notes inserted through NoteDbHelper. It checks that a [[title]] link
 * becomes one clickable span opening the target note. It checks tags shown as chips, the default
 * category in the meta line, and backlinks that open the linking note. The edit action must start
 * the editor, and the title must be re-read when the viewer resumes. An encrypted note must show a
 * lock message, and an unknown id must close the viewer. The database singleton is reset before
 * and after each test so every test starts empty.
 */
package com.telravan.ainote

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    private val db get() = NoteDbHelper.getInstance(app)

    @Before fun setUp() = NoteDbHelper.resetInstance()
    @After fun tearDown() = NoteDbHelper.resetInstance()

    private fun openViewer(id: Long) = Robolectric.buildActivity(NoteViewerActivity::class.java,
        Intent(app, NoteViewerActivity::class.java).putExtra("note_id", id)).setup().get()

    @Test fun linkOpensTheTargetAndBacklinkOpensTheSource() {
        val target = db.insert(Note(title = "周报", tags = "工作,每周"))
        val source = db.insert(Note(title = "计划", content = "先看 [[周报]] 再说"))
        val v = openViewer(source)
        val content = v.findViewById<TextView>(R.id.tvViewerContent)
        // Exactly one clickable span must exist, and its range must cover the whole [[周报]] link,
        // brackets included.
        val span = (content.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        assertEquals("[[周报]]", content.text.subSequence((content.text as Spanned).getSpanStart(span), (content.text as Spanned).getSpanEnd(span)).toString())
        span.onClick(content)
        // The link names its target by title. The activity it starts carries the target's row id.
        assertEquals(target, shadowOf(v).nextStartedActivity.getLongExtra("note_id", 0))

        val t = openViewer(target)
        // One chip per comma-separated tag: "工作,每周" gives two.
        assertEquals(2, t.findViewById<ViewGroup>(R.id.chipViewerTags).childCount)
        // The note was inserted without a category, and the meta line shows it as inbox.
        assertTrue(t.findViewById<TextView>(R.id.tvViewerMeta).text.startsWith("分类: inbox"))
        val backlinks = t.findViewById<ViewGroup>(R.id.backlinksList)
        // The target's backlinks list the notes whose content links to it, each shown as "← " plus
        // the linking note's title.
        assertEquals("← 计划", (backlinks.getChildAt(0) as TextView).text.toString())
        backlinks.getChildAt(0).performClick()
        assertEquals(source, shadowOf(t).nextStartedActivity.getLongExtra("note_id", 0))
    }

    @Test fun editOpensTheEditorAndTheViewRefreshesOnReturn() {
        val id = db.insert(Note(title = "旧标题"))
        val controller = Robolectric.buildActivity(NoteViewerActivity::class.java, Intent(app, NoteViewerActivity::class.java).putExtra("note_id", id)).setup()
        val v = controller.get()
        shadowOf(v).clickMenuItem(R.id.action_edit)
        val started = shadowOf(v).nextStartedActivity
        assertEquals(NoteEditorActivity::class.java.name, started.component!!.className)
        assertEquals(id, started.getLongExtra("note_id", 0))
        db.update(db.getNoteById(id)!!.copy(title = "新标题"))
        // Pausing and resuming stands in for coming back from the editor. The title changed in the
        // database must show after resume.
        controller.pause().resume()
        assertEquals("新标题", v.findViewById<TextView>(R.id.tvViewerTitle).text.toString())
    }

    @Test fun encryptedNoteShowsItsLockText() {
        // For an encrypted note the viewer shows a fixed lock text instead of the stored content.
        val id = db.insert(Note(title = "密", content = "QUJD", encrypted = true))
        assertEquals("🔒 内容已加密", openViewer(id).findViewById<TextView>(R.id.tvViewerContent).text.toString())
    }

    @Test fun unknownNoteClosesTheViewer() {
        // Id 4242 does not exist in the freshly reset database.
        assertTrue(openViewer(4242).isFinishing)
    }
}
