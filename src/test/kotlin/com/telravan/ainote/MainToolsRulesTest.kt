/*
 * Checks MainActivity's rules and settings on the MainToolsBase fixture. It covers settings that
 * persist across restarts, the cloud-notes switch, the app lock, guards on AI sending, the update
 * check and download failures, and merging synced notes by syncId. Settings are edited by finding
 * views in the latest dialog's view tree, by type order or by tag, then confirming and restarting
 * the activity to see what was kept.
 */
package com.telravan.ainote

import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

class MainToolsRulesTest : MainToolsBase() {
    /**
     * Re-reads the latest dialog's view tree on each call, because the settings dialog is rebuilt
     * every time it opens.
     */
    private fun settingsViews() = views(dialog().window!!.decorView)

    @Test fun settingsAreSavedAppliedAndSurviveRestart() {
        start(); click(R.id.btnSettings)
        val groups = settingsViews().filterIsInstance<RadioGroup>()
        // Groups are picked by their order in the tree, and choices by the ids 1000 to 1002 the
        // dialog gives its radio buttons, so both the order and the ids are relied on.
        groups[0].check(1001); groups[1].check(1002); groups[2].check(1001); groups[3].check(1000)
        settingsViews().first { it.tag == "custom_categories" }.let { (it as EditText).setText("读书, 健身") }
        settingsViews().first { it.tag == "ai_api_key" }.let { (it as EditText).setText("k-123") }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        start()
        // A restarted activity loads the saved key into OCR_API_KEY. The radio choices are stored
        // as concrete values such as a colour string and a day count.
        assertEquals("k-123", a.OCR_API_KEY)
        assertEquals("#212121", prefs().getString("theme_color", null))
        assertEquals(7, prefs().getInt("trash_days", 0))
        // Custom categories entered as comma-separated text become tabs in the given order.
        assertEquals(listOf("读书", "健身"), (0 until a.tabLayout.tabCount).map { a.tabLayout.getTabAt(it)!!.text.toString() }.filter { it in setOf("读书", "健身") })
        click(R.id.btnSettings)
        // There are five radio groups. The fifth was never touched and reads 1000.
        assertEquals(listOf(1001, 1002, 1001, 1000, 1000), settingsViews().filterIsInstance<RadioGroup>().map { it.checkedRadioButtonId })
        assertEquals("读书, 健身", (settingsViews().first { it.tag == "custom_categories" } as EditText).text.toString())
    }

    @Test fun cloudNotesSwitchListsServerNotes() {
        login().createNote(Note(title = "云上的").toRequest())
        startSynced(); click(R.id.btnSettings)
        // The second Switch in the dialog turns on the cloud notes list. Confirming shows a dialog
        // whose RecyclerView lists the server's notes.
        settingsViews().filterIsInstance<Switch>()[1].isChecked = true
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        fun list() = settingsViews().filterIsInstance<RecyclerView>().firstOrNull()
        idleUntil { dialog().isShowing && list()?.adapter?.itemCount == 1 }
        assertEquals(listOf("云上的"), (list()!!.adapter as NoteAdapter).notesList.map { it.title })
    }

    @Test fun appLockAsksBeforeNotesShow() {
        db().insert(Note(title = "秘密"))
        prefs().edit().putBoolean("app_lock", true).commit()
        start()
        // With app_lock set, the adapter stays empty until biometric authentication succeeds, and
        // only then loads the notes.
        assertEquals(0, a.adapter.itemCount)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle()
        assertEquals(listOf("秘密"), a.adapter.notesList.map { it.title })
    }

    @Test fun emptyOrBusyAiMessageSendsNothing() {
        start()
        // Blank input is ignored: no send starts and the reply view stays empty.
        a.findViewById<EditText>(R.id.etInput).setText("   "); click(R.id.btnSend)
        assertFalse(a.isSending); assertEquals("", text(R.id.tvAiReply))
        // While isSending is true, a real message is also ignored.
        a.isSending = true
        a.findViewById<EditText>(R.id.etInput).setText("第二条"); click(R.id.btnSend)
        assertEquals("", text(R.id.tvAiReply))
    }

    @Test fun sameVersionShowsNoUpdateDialog() {
        start()
        // The version check runs in the background, so the test idles every 50 ms for 1.5 s of
        // real time. The stub reports the installed version, so no dialog may appear.
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) { idle(); Thread.sleep(50) }
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test fun downloadFailuresShowTheirToasts() {
        start()
        // Port 1 on loopback refuses the connection, giving the cannot-connect toast. A path the
        // stub does not serve gives the download-failed toast.
        showUpdateDialog("9.0", "", false, a, "http://127.0.0.1:1/ainote.apk").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { toast() == "无法连接更新服务器" }
        showUpdateDialog("9.0", "", true, a, stubs.Stubs.appServer.url + "/api/nothing.apk").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { toast()?.startsWith("下载失败:") == true }
    }

    @Test fun mergeBySyncIdSkipsLocallyDeletedAndDoesNotDuplicate() {
        val api = login()
        // The local copy of this note predates last_sync 2000, and the server copy is edited
        // afterwards, so the merge must take the server's new title.
        val kept = api.createNote(Note(title = "旧标题").toRequest()).getOrThrow()
        db().insert(Note(title = "旧标题", syncId = kept.id, updatedAt = 1000))
        prefs("ainote_sync").edit().putLong("last_sync", 2000).commit()
        api.updateNote(kept.id, Note(title = "新标题").toRequest())
        api.createNote(Note(title = "别处写的").toRequest())
        val gone = api.createNote(Note(title = "本地已删").toRequest()).getOrThrow()
        // This note is listed as deleted locally, so the merge must not bring it back even though
        // the server still has it.
        prefs("ainote_sync").edit().putStringSet("deleted_sync_ids", setOf(gone.id.toString())).commit()
        startSynced()
        assertEquals(listOf("别处写的", "新标题"), db().getAll().map { it.title }.sorted())
        // 下拉刷新再同步一次:仍不重复
        prefs("ainote_sync").edit().remove("last_sync").commit()
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(a.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The refresh listener is pulled by reflection from SwipeRefreshLayout's private mListener
        // field and called like a pull-down. With last_sync removed, a full sync runs, and the
        // wait ends once last_sync is written again and refreshing stops.
        idleUntil { prefs("ainote_sync").contains("last_sync") && a.swipeRefresh?.isRefreshing == false }
        // A second full sync must not duplicate rows already linked by syncId.
        assertEquals(listOf("别处写的", "新标题"), db().getAll().map { it.title }.sorted())
    }
}
