/*
 * Exercises MainActivity's note list end to end under Robolectric. It covers category tabs with
 * count badges, search highlighting, the recent bar, taps, the long-press popup, swipes, delete
 * with undo, trash, archive, tag filtering, sorting and multi-select batch actions. Notes are
 * seeded straight into the NoteDbHelper singleton, or created with serverNote so the local row
 * carries the server's id as syncId. Results are read from the adapter's notesList, the database
 * and ApiClient reads of the server. Rows are reached by forcing a layout so view holders exist,
 * and asynchronous work is awaited with idle() or idleUntil.
 */
package com.telravan.ainote

import android.os.Looper
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Main screen, started as LoginActivity's skip starts MainActivity, stubs on loopback. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The singleton is reset before and after each test, so getInstance builds a new helper and
     * every test can assume the list starts empty.
     */
    @Before fun setUp() { stubs.Stubs.startAll(); NoteDbHelper.resetInstance() }
    @After fun tearDown() = NoteDbHelper.resetInstance()

    @Test fun listShowsNotesThroughItemNoteAndEmptyText() {
        val a = startMain()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvEmpty).visibility)
        db().insert(Note(title = "买菜", category = "todo", tags = "生活"))
        a.loadNotes()
        assertEquals("买菜", row(a, 0).findViewById<TextView>(R.id.tvTitle).text.toString())
        // The first tag chip's background must equal this exact colour value, so changing the tag
        // chip colour breaks this assertion.
        assertEquals(0x22E91E63, (row(a, 0).findViewById<ViewGroup>(R.id.chipGroupTags).getChildAt(0) as Chip).chipBackgroundColor!!.defaultColor)
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test fun tabsFilterByCategoryAndCountBadges() {
        db().insert(Note(title = "日记一", category = "daily"))
        db().insert(Note(title = "待办一", category = "todo")); db().insert(Note(title = "待办二", category = "todo"))
        val a = startMain()
        // Tabs holding notes show a count in parentheses, and the trash, archive and tags tabs
        // show a bare name. The list also pins the tab order.
        assertEquals(listOf("全部 (3)", "日记 (1)", "待办 (2)", "灵感", "收件箱", "回收站", "归档", "标签"),
            (0 until a.tabLayout.tabCount).map { a.tabLayout.getTabAt(it)!!.text.toString() })
        // tab() finds a tab by its tag key, not its position. select() fires the tab listener, and
        // idle() lets the reload finish before the list is read.
        tab(a, "daily").select(); idle()
        assertEquals(listOf("日记一"), titles(a))
        assertEquals("daily", a.currentCategory)
    }

    @Test fun searchFiltersAndHighlights() {
        db().insert(Note(title = "周报 第一周")); db().insert(Note(title = "菜谱"))
        val a = startMain()
        a.findViewById<SearchView>(R.id.searchView).setQuery("周报", false); idle()
        assertEquals(listOf("周报 第一周"), titles(a))
        val t = row(a, 0).findViewById<TextView>(R.id.tvTitle).text as Spanned
        // The query occurs once in this title, so exactly one BackgroundColorSpan is expected.
        assertEquals(1, t.getSpans(0, t.length, BackgroundColorSpan::class.java).size)
    }

    @Test fun recentBarShowsNewestFirstAndOpensTheNote() {
        // updatedAt 5000 against 1000 makes the second note the newest, so it must sit at position
        // 0 of the recent bar.
        db().insert(Note(title = "旧", updatedAt = 1000)); val newId = db().insert(Note(title = "新", updatedAt = 5000))
        val a = startMain()
        val bar = a.recentRecycler
        assertEquals(View.VISIBLE, bar.visibility)
        // layout() measures and lays out the bar so findViewHolderForAdapterPosition returns a
        // holder instead of null. Tapping the item opens the viewer for that note's id.
        layout(bar); (bar.findViewHolderForAdapterPosition(0)!!.itemView as TextView).let { assertEquals("新", it.text); it.performClick() }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(NoteViewerActivity::class.java.name, i.component!!.className)
        assertEquals(newId, i.getLongExtra("note_id", 0))
    }

    @Test fun fabOpensEditorInCategoryAndTapOpensViewer() {
        val id = db().insert(Note(title = "想法", category = "ideas"))
        val a = startMain()
        tab(a, "ideas").select(); idle()
        a.findViewById<View>(R.id.fabNewNote).performClick()
        // The editor intent carries the currently selected tab's category, here ideas, so a new
        // note lands in that category.
        shadowOf(a).nextStartedActivity.let { assertEquals(NoteEditorActivity::class.java.name, it.component!!.className); assertEquals("ideas", it.getStringExtra("category")) }
        row(a, 0).performClick()
        shadowOf(a).nextStartedActivity.let { assertEquals(NoteViewerActivity::class.java.name, it.component!!.className); assertEquals(id, it.getLongExtra("note_id", 0)) }
    }

    @Test fun popupMenuUpdatesDatabaseAndServer() {
        // Each popup action changes the server copy, which is checked by polling remote(). The
        // later database read proves the same changes were also kept locally.
        login(); val n = serverNote("周报")
        val a = mainSynced()
        popup(a, R.id.action_toggle_done); idleUntil { remote(n.syncId!!)!!.isDone }
        popup(a, R.id.cat_todo); idleUntil { remote(n.syncId!!)!!.category == "todo" }
        popup(a, R.id.color_red); idleUntil { remote(n.syncId!!)!!.color == "color_red" }
        popup(a, R.id.action_pin); idleUntil { remote(n.syncId!!)!!.pinned }
        db().getNoteById(n.id)!!.let { assertTrue(it.isDone && it.pinned); assertEquals("todo", it.category) }
        // Edit starts an activity with the note's local id, not its syncId.
        popup(a, R.id.action_edit)
        assertEquals(n.id, shadowOf(a).nextStartedActivity.getLongExtra("note_id", 0))
        // Archiving flags the server copy and also drops the note from the default list.
        popup(a, R.id.action_archive); idleUntil { remote(n.syncId!!)!!.archived && titles(a).isEmpty() }
    }

    @Test fun swipeLeftDeletesAndRightRunsTheChosenAction() {
        // updatedAt 2000 against 1000 puts the note to pin at row 0 and the note to delete at row
        // 1 in the default order.
        val p = db().insert(Note(title = "置顶我", updatedAt = 2000)); val d = db().insert(Note(title = "删我", updatedAt = 1000))
        // swipe_action decides what a right swipe does: 1 pins the note, and the later value 3
        // archives it. The same activity picks up the change, so the preference is read at swipe
        // time.
        ctx().getSharedPreferences("ainote_settings", 0).edit().putInt("swipe_action", 1).apply()
        val a = startMain()
        // Calling onSwiped directly skips the gesture. A left swipe soft-deletes, setting
        // deletedAt above 0, instead of removing the row.
        a.swipeCallback.onSwiped(holder(a, 0), ItemTouchHelper.RIGHT); idle()
        assertTrue(db().getNoteById(p)!!.pinned)
        a.swipeCallback.onSwiped(holder(a, 1), ItemTouchHelper.LEFT)
        idleUntil { db().getNoteById(d)!!.deletedAt > 0 && titles(a) == listOf("置顶我") }
        ctx().getSharedPreferences("ainote_settings", 0).edit().putInt("swipe_action", 3).apply()
        a.swipeCallback.onSwiped(holder(a, 0), ItemTouchHelper.RIGHT)
        idleUntil { ShadowToast.getTextOfLatestToast() == "已归档" }
        assertTrue(db().getNoteById(p)!!.archived)
    }

    @Test fun deleteUndoRestoresAndKeepsItOffTheServerElseTheServerMarksItDeleted() {
        login(); val n = serverNote("甲"); serverNote("乙")
        val a = mainSynced()
        // The first delete starts a pending delete: isDeleting turns on, and the note's syncId is
        // already recorded in deleted_sync_ids.
        row(a, titles(a).indexOf("甲")).findViewById<View>(R.id.btnDelete).performClick(); idle()
        assertTrue(a.isDeleting); assertEquals(setOf(n.syncId.toString()), deletedIds())
        // With one delete pending, pressing delete on the other row leaves it listed, so a second
        // delete is not started meanwhile.
        row(a, 0).findViewById<View>(R.id.btnDelete).performClick(); idle()
        assertEquals(listOf("乙"), titles(a))
        // findText searches the window's view tree for the undo action's text. Pressing it
        // restores the note, clears deleted_sync_ids and keeps the server copy undeleted.
        findText(a.window.decorView, "撤销")!!.performClick()
        idleUntil { db().getNoteById(n.id)!!.deletedAt == 0L && titles(a).size == 2 }
        assertFalse(a.isDeleting); assertTrue(deletedIds().isEmpty()); assertFalse(remote(n.syncId!!)!!.deleted)
        // Advancing the main looper 5000 ms lets the undo window lapse. Only after that is the
        // server copy marked deleted, and the syncId stays recorded.
        row(a, titles(a).indexOf("甲")).findViewById<View>(R.id.btnDelete).performClick(); advance(5000)
        idleUntil { remote(n.syncId!!)!!.deleted && !a.isDeleting }
        assertEquals(setOf(n.syncId.toString()), deletedIds())
        // Restoring straight through the database must leave exactly one local row for that syncId
        // and an empty trash.
        db().undoDelete(db().getNoteById(n.id)!!)
        assertEquals(listOf(n.id), db().getAll().filter { it.syncId == n.syncId }.map { it.id }); assertTrue(db().getTrash().isEmpty())
    }

    @Test fun trashTapRestoresAndOldTrashIsCleanedAtStart() {
        // A note deleted 40 days ago is older than the start-up cleanup keeps, so it is gone by
        // the time the activity is up. The just-deleted note survives.
        val old = db().insert(Note(title = "很旧", deletedAt = System.currentTimeMillis() - 40 * 86_400_000L))
        val t = db().insert(Note(title = "刚删", deletedAt = System.currentTimeMillis()))
        val a = startMain()
        assertEquals(null, db().getNoteById(old))
        tab(a, "trash").select(); idle()
        assertEquals(listOf("刚删"), titles(a))
        // In the trash tab a tap restores instead of opening: deletedAt returns to 0 and the row
        // leaves the trash list.
        row(a, 0).performClick()
        idleUntil { titles(a).isEmpty() && db().getNoteById(t)!!.deletedAt == 0L }
    }

    @Test fun reselectingTrashEmptiesLocalAndServerTrash() {
        login(); val n = serverNote("废")
        // The server copy is marked deleted and the local one soft-deleted before start, so the
        // note begins in both trashes.
        ApiClient(ctx()).updateNote(n.syncId!!, n.toRequest().copy(deleted = true))
        db().softDelete(n.id)
        val a = mainSynced()
        tab(a, "trash").select(); idle()
        assertEquals(listOf("废"), titles(a))
        // Selecting the trash tab while it is already selected asks to empty the trash. Confirming
        // removes the note from the server outright, so remote() returns null, and from the local
        // trash.
        tab(a, "trash").select(); dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { remote(n.syncId) == null && db().getTrash().isEmpty() && titles(a).isEmpty() }
    }

    @Test fun archiveTabListsArchivedAndTapUnarchives() {
        // Archived notes are kept out of the default list and shown only in the archive tab, where
        // a tap unarchives.
        val id = db().insert(Note(title = "旧项目", archived = true)); db().insert(Note(title = "进行中"))
        val a = startMain()
        assertEquals(listOf("进行中"), titles(a))
        tab(a, "archive").select(); idle()
        assertEquals(listOf("旧项目"), titles(a))
        row(a, 0).performClick()
        idleUntil { titles(a).isEmpty() && !db().getNoteById(id)!!.archived }
    }

    @Test fun tagTabFiltersByTheChosenTag() {
        db().insert(Note(title = "周报", tags = "工作, 每周")); db().insert(Note(title = "菜谱", tags = "生活"))
        val a = startMain()
        tab(a, "tags").select(); idle()
        // The tag dialog lists each tag with its note count. A tag string holding two tags
        // separated by a comma counts toward each of them.
        findText(dialog().window!!.decorView, "工作 (1)")!!.performClick()
        idleUntil { titles(a) == listOf("周报") }
        // The negative button closes tag filtering, returns to the first tab and shows all notes
        // again.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        assertEquals(0, a.tabLayout.selectedTabPosition); assertEquals(2, titles(a).size)
    }

    @Test fun tagTabWithoutTagsToastsAndGoesBackToTheFirstTab() {
        db().insert(Note(title = "无标签"))
        val a = startMain()
        tab(a, "tags").select(); idle()
        assertEquals("暂无标签", ShadowToast.getTextOfLatestToast())
        assertEquals(0, a.tabLayout.selectedTabPosition); assertEquals(listOf("无标签"), titles(a))
        tab(a, "daily").select(); ShadowToast.reset()
        // LoadTagsCoroutine runs with an empty list on the IO dispatcher while another tab is
        // selected. The no-tags path must still toast and switch back to tab 0 from there.
        a.lifecycleScope.launch(Dispatchers.IO) { LoadTagsCoroutine(a, emptyList()).run() }
        idleUntil { ShadowToast.getTextOfLatestToast() == "暂无标签" && a.tabLayout.selectedTabPosition == 0 }
    }

    @Test fun sortChoiceOrdersTheListAndIsKept() {
        // The dates are chosen so each sort gives a different order. updatedAt descending gives b,
        // a, c, the default. Option 4 gives a, b, c, matching title order. Option 3 gives b, c, a,
        // matching createdAt ascending.
        db().insert(Note(title = "b", createdAt = 1, updatedAt = 3)); db().insert(Note(title = "c", createdAt = 2, updatedAt = 1))
        db().insert(Note(title = "a", createdAt = 3, updatedAt = 2))
        val a = startMain()
        assertEquals(listOf("b", "a", "c"), titles(a))
        a.findViewById<View>(R.id.btnSort).performClick(); dialog().listView.performItemClick(null, 4, 4); idle()
        assertEquals(listOf("a", "b", "c"), titles(a))
        // A second activity shows the same order, so the sort choice is persisted rather than held
        // only in the first activity.
        assertEquals(listOf("a", "b", "c"), titles(startMain()))
        a.findViewById<View>(R.id.btnSort).performClick(); dialog().listView.performItemClick(null, 3, 3); idle()
        assertEquals(listOf("b", "c", "a"), titles(a))
    }

    @Test fun multiSelectBatchActionsSyncAndUndoLeaves() {
        login(); val notes = listOf(serverNote("甲"), serverNote("乙"))
        // server() passes only when the check holds for both notes' current server copies.
        fun server(check: (ApiClient.NoteResponse) -> Boolean) = notes.all { check(remote(it.syncId!!)!!) }
        val a = mainSynced()
        // Multi-select is entered through the options menu, and select-all shows and checks every
        // row's checkbox.
        shadowOf(a).clickMenuItem(MainActivity.MENU_MULTI)
        shadowOf(a).clickMenuItem(R.id.action_select_all)
        assertTrue(row(a, 1).findViewById<CheckBox>(R.id.checkMultiSelect).let { it.isShown && it.isChecked })
        shadowOf(a).clickMenuItem(R.id.action_batch_done)
        idleUntil { server { it.isDone } }
        shadowOf(a).clickMenuItem(R.id.action_batch_category); dialog().listView.performItemClick(null, 1, 1)
        idleUntil { server { it.category == "todo" } }
        shadowOf(a).clickMenuItem(R.id.action_batch_delete)
        idleUntil { titles(a).isEmpty() && server { it.deleted } }
        assertEquals(notes.map { it.syncId.toString() }.toSet(), deletedIds())
        // Batch undo brings both notes back locally and on the server, clears deleted_sync_ids and
        // leaves multi-select mode.
        shadowOf(a).clickMenuItem(R.id.action_batch_undo)
        idleUntil { titles(a).size == 2 && server { !it.deleted } }
        assertFalse(a.adapter.isMultiSelectMode); assertTrue(deletedIds().isEmpty())
        // Entering multi-select again and pressing back must leave the mode rather than close the
        // activity.
        shadowOf(a).clickMenuItem(MainActivity.MENU_MULTI); a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.adapter.isMultiSelectMode)
    }

    private fun ctx() = RuntimeEnvironment.getApplication()
    private fun db() = NoteDbHelper.getInstance(ctx())
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * idle() after setup runs the work the activity queued on the main looper, such as the first
     * list load.
     */
    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    /** Logged in: wait until the start-up sync has finished before acting. */
    private fun mainSynced() = startMain().also { a -> idleUntil { a.swipeRefresh?.isRefreshing == false } }
    /**
     * Reads the adapter's data list, not the drawn rows, so it reflects reloads as soon as they
     * are applied.
     */
    private fun titles(a: MainActivity) = a.adapter.notesList.map { it.title }
    /**
     * Throws NoSuchElementException when no tab carries that tag key.
     */
    private fun tab(a: MainActivity, key: String) = (0 until a.tabLayout.tabCount).map { a.tabLayout.getTabAt(it)!! }.first { it.tag == key }
    /**
     * Lays out at a fixed 1080 by 1800 so the RecyclerView binds holders for the rows that fit.
     * Positions beyond that height still have no holder.
     */
    private fun layout(rv: RecyclerView) { rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY)); rv.layout(0, 0, 1080, 1800) }
    private fun holder(a: MainActivity, i: Int) = a.findViewById<RecyclerView>(R.id.recyclerNotes).let { layout(it); it.findViewHolderForAdapterPosition(i)!! }
    private fun row(a: MainActivity, i: Int): View = holder(a, i).itemView
    /**
     * Long-presses row 0, then calls the popup's listener directly with the chosen item, so every
     * popup action applies to the first row.
     */
    private fun popup(a: MainActivity, item: Int) {
        row(a, 0).performLongClick()
        val p = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(p).onMenuItemClickListener.onMenuItemClick(p.menu.findItem(item)); idle()
    }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * A nanoTime-based username avoids clashing with accounts already on the shared stub server.
     * The client is discarded, so later ApiClient(ctx()) calls depend on this login being picked
     * up from the app context.
     */
    private fun login() = ApiClient(ctx()).register("u" + System.nanoTime(), "pw").getOrThrow()
    /**
     * Creates the note on the server first, then inserts a local copy whose syncId is the returned
     * server id. It returns that copy with its local row id, so tests hold both ids.
     */
    private fun serverNote(title: String): Note {
        val r = ApiClient(ctx()).createNote(Note(title = title).toRequest()).getOrThrow()
        return Note(title = title, syncId = r.id).let { it.copy(id = db().insert(it)) }
    }
    /**
     * Fetches the full server list and picks by id. Null means the server no longer has the note.
     */
    private fun remote(id: Int) = ApiClient(ctx()).getNotes().getOrThrow().firstOrNull { it.id == id }
    /**
     * The set of syncIds the app keeps for notes deleted locally, read straight from its sync
     * preferences.
     */
    private fun deletedIds() = ctx().getSharedPreferences("ainote_sync", 0).getStringSet("deleted_sync_ids", emptySet())!!
    /**
     * Depth-first search for a TextView whose text equals the given string. It returns the first
     * match or null.
     */
    private fun findText(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findText(g.getChildAt(it), text) } }
    /**
     * Runs main-looper tasks due within the next ms milliseconds of Robolectric's clock, for timed
     * steps such as the undo window.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
