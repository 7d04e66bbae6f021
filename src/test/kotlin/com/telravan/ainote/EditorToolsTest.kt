/*
 * Tests the editor's tools, using the helpers in EditorSaveTest.kt: formatting buttons, the
 * wiki-link picker, AI summary and auto tags served by the stubs, encryption and decryption,
 * moving to the trash with server deletion, version history and reminders with their alarm. Each
 * test resets the NoteDbHelper singleton before and after.
 */
package com.telravan.ainote

import android.app.AlarmManager
import android.content.Context
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditorToolsTest {
    private val db get() = NoteDbHelper.getInstance(app)

    @Before fun setUp() = NoteDbHelper.resetInstance()
    @After fun tearDown() = NoteDbHelper.resetInstance()

    private fun click(a: NoteEditorActivity, id: Int) = a.findViewById<View>(id).performClick()

    @Test fun formatBarAndLinkInsertion() {
        db.insert(Note(title = "周报"))
        db.insert(Note(title = "日记"))
        val a = openEditor()
        // With "milk" selected, bold wraps it as **milk**, bullet puts "• " at the line start,
        // divider adds "\n---", and the picked link adds "\n[[周报]]".
        a.etContent.setText("milk")
        a.etContent.setSelection(0, 4)
        click(a, R.id.btnBold)
        click(a, R.id.btnBullet)
        click(a, R.id.btnDivider)
        click(a, R.id.btnLink)
        val d = latestDialog()
        d.window!!.decorView.first(EditText::class.java)!!.setText("周")
        val list = d.window!!.decorView.first(ListView::class.java)!!
        // The filter "周" matches 周报 but not 日记.
        assertEquals(1, list.adapter.count)
        list.performItemClick(null, 0, 0)
        assertEquals("• **milk**\n---\n[[周报]]", a.etContent.text.toString())
    }

    @Test fun linePrefixGoesToTheCursorLine() {
        val a = openEditor()
        a.etContent.setText("a\nbc\nd")
        // Offset 3 falls between b and c, so both prefixes go at the start of "bc", and the
        // checkbox added second ends up in front.
        a.etContent.setSelection(3)
        click(a, R.id.btnHeading)
        click(a, R.id.btnCheckbox)
        assertEquals("a\n- [ ] # bc\nd", a.etContent.text.toString())
    }

    @Test fun summaryAndAutoTagsThroughTheAiService() {
        stubs.Stubs.startAll()
        val id = db.insert(Note(title = "旅行计划", content = "去杭州看西湖，住三天，预算两千元"))
        val a = openEditor(id)
        shadowOf(a).clickMenuItem(R.id.action_ai_summary)
        // The summary request runs in the background, so the test waits for its dialog.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        clickPositive()
        // The accepted summary is placed in front with a 📝 marker, and the original text stays at
        // the end.
        assertTrue(a.etContent.text.startsWith("📝 "))
        assertTrue(a.etContent.text.endsWith("去杭州看西湖，住三天，预算两千元"))
        shadowOf(a).clickMenuItem(NoteEditorActivity.MENU_AUTO_TAGS)
        idleUntil { a.etTags.text.isNotEmpty() }
        // Auto tags are written to the database at once, not only into the field.
        assertEquals(a.etTags.text.toString(), db.getNoteById(id)!!.tags)
        assertTrue(a.findViewById<com.google.android.material.chip.ChipGroup>(R.id.chipGroupEditorTags).childCount > 0)
    }

    @Test fun encryptThenDecryptWithWrongAndRightPassword() {
        val api = login()
        val sid = api.createNote(Note(title = "密", content = "银行卡密码").toRequest()).getOrThrow().id
        val id = db.insert(Note(title = "密", content = "银行卡密码", syncId = sid))
        val a = openEditor(id)
        shadowOf(a).clickMenuItem(R.id.action_encrypt)
        typeIntoDialog("k1")
        val locked = db.getNoteById(id)!!
        assertTrue(locked.encrypted)
        // The stored content must no longer hold the plain text.
        assertTrue(!locked.content.contains("银行卡"))
        assertEquals("🔒 内容已加密", a.etContent.text.toString())
        shadowOf(a).clickMenuItem(R.id.action_decrypt)
        typeIntoDialog("k2")
        assertEquals("密码错误，无法解密", ShadowToast.getTextOfLatestToast())
        // A wrong password leaves the stored ciphertext unchanged.
        assertEquals(locked.content, db.getNoteById(id)!!.content)
        shadowOf(a).clickMenuItem(R.id.action_decrypt)
        typeIntoDialog("k1")
        assertEquals("银行卡密码", a.etContent.text.toString())
        assertTrue(!db.getNoteById(id)!!.encrypted)
        // The decrypted content reaches the server in the background, so the test polls.
        idleUntil { api.getNotes().getOrThrow().single { it.id == sid }.let { !it.encrypted && it.content == "银行卡密码" } }
    }

    @Test fun deleteMovesToTrashAndTellsTheServer() {
        val api = login()
        val sid = api.createNote(Note(title = "旧", content = "x").toRequest()).getOrThrow().id
        val id = db.insert(Note(title = "旧", content = "x", syncId = sid))
        val a = openEditor(id)
        shadowOf(a).clickMenuItem(R.id.action_delete)
        // Delete finishes the editor at once. The row stays in the database with deletedAt set.
        assertTrue(a.isFinishing)
        assertTrue(db.getNoteById(id)!!.deletedAt > 0)
        // The server note passes if it is either gone or flagged as deleted.
        idleUntil { api.getNotes().getOrThrow().none { it.id == sid && !it.deleted } }
    }

    @Test fun historyRestoresThePickedVersion() {
        val id = db.insert(Note(title = "t1", content = "一"))
        // The snapshots are t1 then t2, and the sleep gives them distinct timestamps so their
        // order is fixed. The current note ends as t3.
        db.saveVersion(id)
        Thread.sleep(5)
        db.update(db.getNoteById(id)!!.copy(title = "t2", content = "二"))
        db.saveVersion(id)
        db.update(db.getNoteById(id)!!.copy(title = "t3", content = "三"))
        val a = openEditor(id)
        shadowOf(a).clickMenuItem(R.id.action_history)
        val list = latestDialog().listView
        // History lists the newest snapshot first, so row 0 is t2 and row 1 is t1.
        assertTrue(list.adapter.getItem(0).toString().endsWith("t2"))
        list.performItemClick(null, 1, 0)
        assertEquals("一", a.etContent.text.toString())
        assertEquals("t1", a.findViewById<EditText>(R.id.etEditorTitle).text.toString())
    }

    @Test fun reminderIsStoredAndTheAlarmSet() {
        val id = db.insert(Note(title = "开会"))
        val a = openEditor(id)
        shadowOf(a).clickMenuItem(NoteEditorActivity.MENU_REMINDER)
        val v = latestDialog().window!!.decorView
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        v.findViewById<DatePicker>(R.id.dpReminderDate).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH))
        v.findViewById<TimePicker>(R.id.tpReminderTime).apply { hour = 9; minute = 30 }
        // Spinner position 2 is stored as "weekly", as the query below checks.
        v.findViewById<Spinner>(R.id.spRepeatMode).setSelection(2)
        clickPositive()
        // The expected trigger is tomorrow at 9:30 with seconds and milliseconds zeroed.
        val ts = tomorrow.apply { set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        val r = db.getRemindersForNote(id).single()
        // second holds the note title and third the trigger time.
        assertEquals("开会" to ts, r.second to r.third)
        db.readableDatabase.rawQuery("SELECT repeat_mode FROM reminders", null).use { it.moveToFirst(); assertEquals("weekly", it.getString(0)) }
        val am = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Exactly one alarm is scheduled, and it fires at the stored time.
        assertEquals(ts, am.scheduledAlarms.single().triggerAtTime)
    }
}
