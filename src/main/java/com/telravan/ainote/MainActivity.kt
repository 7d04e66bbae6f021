/*
 * Hosts the note list screen. The tab bar picks a category or one of the trash, archive and tags
 * views, and loadNotes reads NoteDbHelper on the calling thread before handing results to update
 * functions launched on lifecycleScope. Adapter callbacks, swipes and batch actions follow the
 * same order: update the local database first, then launch a Dispatchers.IO coroutine that syncs
 * with the server. Deletes are soft, their syncIds are also kept in a set in ainote_sync, and the
 * Snackbar or batch undo restores them. Loading waits for runWhenUnlocked; until then ready stays
 * false and onRestart does not reload.
 */
package com.telravan.ainote

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 主界面:分类标签、搜索、最近笔记、列表(弹出菜单/滑动/删除撤销)、回收站、归档、标签、排序、多选 */
class MainActivity : AppCompatActivity() {

    /**
     * The recording fields are shared with the recording code in MainActivityMedia. Because they
     * live in the companion, one value serves every instance.
     */
    companion object {
        var recordStartTime = 0L
        var btnVoice: View? = null
        var recordTimer: Handler? = null
        /**
         * These are ids for the items added in code in onCreateOptionsMenu; the multi-select menu
         * uses resource ids instead.
         */
        internal const val MENU_CALENDAR = 1
        internal const val MENU_REMINDERS = 2
        internal const val MENU_MULTI = 3

        /**
         * A static entry point that passes every argument unchanged to applySettingsChoice.
         */
        @JvmStatic fun handleDialogClick(themeNames: Array<String>, themeGroup: RadioGroup, oldSettings: SharedPreferences,
            settings: SharedPreferences, activity: MainActivity, customCategories: List<*>, themeColors: IntArray,
            sizeNames: Array<String>, sizeGroup: RadioGroup, lockSwitch: Switch, cloudSwitch: Switch, swipeNames: Array<String>,
            swipeGroup: RadioGroup, trashDays: IntArray, trashGroup: RadioGroup, sortNames: Array<String>, sortGroup: RadioGroup,
            dialog: DialogInterface, which: Int) =
            applySettingsChoice(themeNames, themeGroup, oldSettings, settings, activity, customCategories, themeColors, sizeNames,
                sizeGroup, lockSwitch, cloudSwitch, swipeNames, swipeGroup, trashDays, trashGroup, sortNames, sortGroup, dialog, which)
    }

    lateinit var apiClient: ApiClient
    lateinit var dbHelper: NoteDbHelper
    lateinit var adapter: NoteAdapter
    var swipeRefresh: SwipeRefreshLayout? = null
    var currentCategory: String? = null
    var currentTagFilter = ""
    var isTagView = false
    lateinit var tabLayout: TabLayout
    /**
     * While this is true, deleteWithUndo ignores further deletes; the Snackbar's undo action sets
     * it back to false.
     */
    var isDeleting = false
    var isSending = false
    lateinit var recentRecycler: RecyclerView
    lateinit var recentAdapter: RecentNotesAdapter
    /** 列表滑动的回调(左滑删除,右滑执行设置里的操作) */
    internal lateinit var swipeCallback: ItemTouchHelper.SimpleCallback

    /** "trash" / "archive" 时列表显示回收站或归档 */
    private var specialView: String? = null
    /**
     * Set only once the unlock callback has run.
     */
    private var ready = false
    /**
     * Maps each tab key to its label in tab order. The return value of put is used to skip keys
     * that already exist.
     */
    private val tabLabels = LinkedHashMap<String, String>()
    /**
     * Notes from the last batchDelete. The list is cleared whenever multi-select is turned off, so
     * undo applies only within one selection session.
     */
    private var lastBatchDeleted = emptyList<Note>()
    /**
     * Job of the most recent batch sync; batchUndo joins it before restoring.
     */
    private var batchJob: Job? = null
    /**
     * The index matches sortNames and the stored sort_mode. loadNotes clamps the mode to 0..6,
     * which covers the seven entries here.
     */
    private val comparators = listOf(SortByPinnedUpdatedDesc(), SortByPinnedUpdatedAsc(), SortByPinnedCreatedDesc(),
        SortByPinnedCreatedAsc(), SortByTitle(), SortByCategory(), SortByUpdatedDesc())
    internal val sortNames = arrayOf("置顶+最近更新", "置顶+最早更新", "置顶+最近创建", "置顶+最早创建", "标题", "分类", "最近更新")
    /**
     * A getter, so the preferences are fetched again on each access.
     */
    private val syncPrefs get() = getSharedPreferences("ainote_sync", MODE_PRIVATE)
    /**
     * The callback is disabled until multi-select turns on, so the back button behaves normally
     * otherwise.
     */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = setMultiSelect(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before the layout is inflated in setContentView, so the first views
        // use it.
        applySavedTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        apiClient = ApiClient(this)
        dbHelper = NoteDbHelper.getInstance(this)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        swipeRefresh = findViewById(R.id.swipeRefresh)
        tabLayout = findViewById(R.id.tabLayout)

        // The done, category and archive callbacks save an updated copy locally with a fresh
        // updatedAt. They then sync in the background, passing the original note alongside the
        // copy.
        adapter = NoteAdapter(
            onDelete = { deleteWithUndo(it) },
            onClick = { onNoteTap(it) },
            onToggleDone = { n -> val u = n.copy(isDone = !n.isDone, updatedAt = now()); dbHelper.update(u)
                io { syncDoneToggleAndReload(n, this, u) } },
            onEdit = { startActivity(Intent(this, NoteEditorActivity::class.java).putExtra("note_id", it.id)) },
            onChangeCategory = { n, c -> val u = n.copy(category = c, updatedAt = now()); dbHelper.update(u)
                io { syncCategoryChangeAndReload(n, this, u) } },
            onChangeColor = { n, c -> saveAndSync(n, n.copy(color = c)) },
            onTogglePin = { n -> saveAndSync(n, n.copy(pinned = !n.pinned)) },
            onArchive = { n -> val u = n.copy(archived = true, updatedAt = now()); dbHelper.update(u)
                io { syncArchiveAndReload(n, this, u) } })
        val recycler = findViewById<RecyclerView>(R.id.recyclerNotes)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        // Both swipe directions are allowed by default; getSwipeDirs narrows them per view.
        swipeCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false
            // Swiping is off in multi-select and trash. Archive allows only right, which
            // unarchives.
            override fun getSwipeDirs(rv: RecyclerView, vh: RecyclerView.ViewHolder) = when {
                adapter.isMultiSelectMode || specialView == "trash" -> 0
                specialView == "archive" -> ItemTouchHelper.RIGHT
                else -> super.getSwipeDirs(rv, vh)
            }
            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
                // getOrNull skips a stale position such as NO_POSITION (-1). The row is then
                // rebound so it slides back instead of staying swiped away.
                val pos = vh.bindingAdapterPosition
                adapter.notesList.getOrNull(pos)?.let { onNoteSwiped(it, direction) }
                adapter.notifyItemChanged(pos)
            }
        }
        ItemTouchHelper(swipeCallback).attachToRecyclerView(recycler)

        recentAdapter = RecentNotesAdapter { openNote(it) }
        recentRecycler = findViewById(R.id.recentNotesRecycler)
        recentRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recentRecycler.adapter = recentAdapter

        setupTabs()
        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?) = false
            override fun onQueryTextChange(newText: String?): Boolean {
                // Every keystroke stores the trimmed query and reloads. loadNotes switches to
                // search results while the query is non-empty.
                adapter.searchQuery = newText.orEmpty().trim(); loadNotes(); return true
            }
        })
        findViewById<View>(R.id.btnSort).setOnClickListener { showSortDialog() }
        findViewById<View>(R.id.fabNewNote).setOnClickListener {
            // New notes start in the current category, or in inbox when the all tab is shown.
            startActivity(Intent(this, NoteEditorActivity::class.java).putExtra("category", currentCategory ?: "inbox"))
        }
        onBackPressedDispatcher.addCallback(this, backCallback)

        setupTools()
        // Trash cleanup and the first load wait for the unlock callback; trash_days defaults to
        // 30.
        runWhenUnlocked {
            dbHelper.cleanOldTrash(settings().getInt("trash_days", 30))
            ready = true
            lifecycleScope.launch { loadNotesOnStart(this@MainActivity) }
        }
    }

    /** 从编辑器/查看器等返回时刷新 */
    override fun onRestart() {
        super.onRestart()
        // ready prevents reloading before the first unlock has completed.
        if (ready) reloadNotes(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Camera, doodle and other tool results are passed on to handleToolResult.
        handleToolResult(requestCode, resultCode, data)
    }

    private fun now() = System.currentTimeMillis()

    /**
     * The coroutine runs on lifecycleScope, so the sync is cancelled if the activity is destroyed.
     */
    private fun io(block: suspend () -> Unit) = lifecycleScope.launch(Dispatchers.IO) { block() }

    // ============ 列表 ============

    /** 按当前标签页加载:回收站、归档、标签筛选、搜索结果,或当前分类(按所选排序) */
    fun loadNotes() {
        // The order of these cases matters. Trash and archive win over the tag view, which wins
        // over search, and the category view is the fallback. In the tag view with no filter,
        // nothing reloads here.
        when {
            specialView == "trash" -> loadTrash()
            specialView == "archive" -> loadArchive()
            isTagView -> if (currentTagFilter.isNotEmpty()) loadTagViewAgain()
            adapter.searchQuery.isNotEmpty() -> lifecycleScope.launch { loadNotesUpdate(dbHelper.search(adapter.searchQuery)) }
            else -> {
                // The unfiltered list is read as well and passed alongside the sorted category
                // list.
                val all = dbHelper.getAll(null)
                val list = currentCategory?.let { dbHelper.getAll(it) } ?: all
                // Example: a stored sort_mode of 9 is clamped to 6, which sorts with
                // SortByUpdatedDesc.
                val sorted = list.sortedWith(comparators[settings().getInt("sort_mode", 0).coerceIn(0, 6)])
                val recent = dbHelper.getRecentNotes().sortedWith(RecentNoteComparator())
                lifecycleScope.launch {
                    loadNotesSortedUpdate(sorted, all)
                    updateRecentBar(recent, this@MainActivity)
                }
            }
        }
    }

    fun refreshAfterSave() = loadNotes()

    /** 标签页上显示各分类的笔记数,如 "待办 (3)" */
    fun updateTabBadges(notes: List<Note>) {
        val counts = notes.groupingBy { it.category }.eachCount()
        for (i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i) ?: continue
            val key = tab.tag as? String ?: continue
            // The all tab counts every note passed in. The special tabs keep their labels
            // unchanged.
            val n = when (key) { "all" -> notes.size; "trash", "archive", "tags" -> continue; else -> counts[key] ?: 0 }
            tab.text = if (n > 0) "${tabLabels[key]} ($n)" else tabLabels[key]
        }
    }

    fun loadTrash() = LoadTrashCoroutine(this, dbHelper.getTrash()).run()

    fun loadArchive() { lifecycleScope.launch { loadArchiveUpdate(dbHelper.getArchived()) } }

    /** 有筛选时显示该标签的笔记,否则弹出标签选择;没有标签时提示并回到第一个标签页 */
    fun loadTagView() { lifecycleScope.launch { LoadTagsCoroutine(this@MainActivity, dbHelper.getAllTags()).run() } }

    private fun openNote(n: Note) = startActivity(Intent(this, NoteViewerActivity::class.java).putExtra("note_id", n.id))

    /**
     * In trash a tap restores the note: its syncId leaves the locally-deleted set first, then the
     * copy with deletedAt 0 syncs. In archive a tap unarchives the note.
     */
    private fun onNoteTap(n: Note) {
        when (specialView) {
            "trash" -> { n.syncId?.let { removeLocallyDeletedSyncId(it) }; io { restoreNoteSync(n.copy(deletedAt = 0, updatedAt = now())) } }
            "archive" -> { dbHelper.unarchiveNote(n.id); io { unarchiveNoteRemote(this, n.copy(archived = false, updatedAt = now())) } }
            else -> openNote(n)
        }
    }

    /** 颜色、置顶:本地保存,再同步服务器并刷新 */
    private fun saveAndSync(n: Note, u: Note) {
        dbHelper.update(u)
        io { saveNoteToServer(n, u) }
    }

    private fun onNoteSwiped(note: Note, direction: Int) {
        // Left deletes. getSwipeDirs allows left only outside the trash and archive views.
        if (direction == ItemTouchHelper.LEFT) {
            note.syncId?.let { addLocallyDeletedSyncId(it) }
            io { deleteNoteAfterSwipe(note) }
        } else if (specialView == "archive") {
            // 归档页右滑:取消归档
            val u = note.copy(archived = false, updatedAt = now())
            dbHelper.update(u)
            io { syncSwipeUpdate(note, this, u) }
        } else {
            // A swipe_action of 0, or any unknown value, maps to the no-op action.
            val action: () -> Unit = when (settings().getInt("swipe_action", 0)) {
                1 -> SwipePinAction(note, this)
                2 -> SwipeDoneAction(note, this)
                3 -> SwipeArchiveAction(note, this)
                else -> noOpSwipeAction
            }
            action()
        }
    }

    // ============ 删除与撤销 ============

    fun locallyDeletedSyncIds(): Set<Int> =
        syncPrefs.getStringSet("deleted_sync_ids", emptySet()).orEmpty().mapNotNull { it.toIntOrNull() }.toSet()

    /**
     * A new set is written each time rather than editing the one returned by getStringSet. Adding
     * the same id twice leaves one entry.
     */
    private fun addLocallyDeletedSyncId(id: Int) =
        syncPrefs.edit().putStringSet("deleted_sync_ids", locallyDeletedSyncIds().map { it.toString() }.toSet() + id.toString()).apply()

    fun removeLocallyDeletedSyncId(id: Int) =
        syncPrefs.edit().putStringSet("deleted_sync_ids", locallyDeletedSyncIds().map { it.toString() }.toSet() - id.toString()).apply()

    /** 软删除 + 记下 syncId;Snackbar 撤销则恢复,否则在服务器上标记删除 */
    private fun deleteWithUndo(note: Note) {
        if (isDeleting) return
        isDeleting = true
        // The order is soft delete, record the syncId, then reload, so the row is gone before the
        // Snackbar appears.
        dbHelper.softDelete(note.id)
        note.syncId?.let { addLocallyDeletedSyncId(it) }
        loadNotes()
        Snackbar.make(findViewById(R.id.recyclerNotes), "已删除:${note.title}", Snackbar.LENGTH_LONG)
            .setAction("撤销") { isDeleting = false; io { DeleteWithUndoTask(this, note).run() } }
            .addCallback(object : Snackbar.Callback() {
                override fun onDismissed(bar: Snackbar?, event: Int) {
                    // Any dismissal other than the undo button, such as a timeout or a swipe,
                    // triggers the server-side delete.
                    if (event != DISMISS_EVENT_ACTION) io { deleteNoteWithUndo(note, this@MainActivity) }
                }
            }).show()
    }

    // ============ 标签页 ============

    private fun setupTabs() {
        // Built-in tabs come first, then custom categories, then the special tabs last. A custom
        // entry without a key is skipped, and its name defaults to the key.
        val customs = customCategories()
        val tabs = listOf("all" to R.string.tab_all, "daily" to R.string.tab_diary, "todo" to R.string.tab_todo,
            "ideas" to R.string.tab_ideas, "inbox" to R.string.tab_inbox).map { it.first to getString(it.second) } +
            customs.mapNotNull { c -> c["key"]?.let { it to (c["name"] ?: it) } } +
            listOf("trash" to "回收站", "archive" to "归档", "tags" to "标签")
        for ((key, label) in tabs) {
            // put returns null only for a new key. A custom category that reuses an existing key
            // therefore adds no tab but overwrites that key's label.
            if (tabLabels.put(key, label) == null) tabLayout.addTab(tabLayout.newTab().setText(label).setTag(key))
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.tag as String)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            // Reselecting trash asks whether to empty it. Reselecting tags clears the filter and
            // reopens the tag view.
            override fun onTabReselected(tab: TabLayout.Tab) {
                if (tab.tag == "trash") AlertDialog.Builder(this@MainActivity).setTitle("清空回收站")
                    .setMessage("回收站里的笔记(含云端)将被永久删除,确定吗?")
                    .setPositiveButton("清空") { _, _ -> io { emptyCloudAndLocalTrash(this@MainActivity) } }
                    .setNegativeButton("取消", null).show()
                else if (tab.tag == "tags") { currentTagFilter = ""; loadTagView() }
            }
        })
    }

    private fun showTab(key: String) {
        // The view state is reset first so every tab starts unfiltered, and multi-select is left
        // before switching.
        specialView = null; isTagView = false; currentTagFilter = ""
        if (adapter.isMultiSelectMode) setMultiSelect(false)
        when (key) {
            "trash" -> { specialView = key; loadTrashNotes() }
            "archive" -> { specialView = key; loadArchiveNotes() }
            "tags" -> { isTagView = true; loadTagViewNotes() }
            else -> { currentCategory = key.takeIf { it != "all" }; loadNotes() }
        }
    }

    /**
     * The categories are the tabLabels entries minus the all, trash, archive and tags keys, in tab
     * order.
     */
    private fun categoryChoices() = tabLabels.filterKeys { it !in setOf("all", "trash", "archive", "tags") }

    // ============ 排序 ============

    private fun showSortDialog() {
        // The stored mode is shown as checked. Picking an item saves it, closes the dialog and
        // reloads.
        AlertDialog.Builder(this).setTitle("排序")
            .setSingleChoiceItems(sortNames, settings().getInt("sort_mode", 0)) { d, i ->
                settings().edit().putInt("sort_mode", i).apply(); d.dismiss(); loadNotes()
            }.show()
    }

    // ============ 菜单与多选 ============

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // This reruns after invalidateOptionsMenu in setMultiSelect, which swaps between the two
        // menus.
        if (adapter.isMultiSelectMode) menuInflater.inflate(R.menu.menu_multi_select, menu)
        else { menu.add(0, MENU_CALENDAR, 0, "日历"); menu.add(0, MENU_REMINDERS, 1, "提醒"); menu.add(0, MENU_MULTI, 2, "多选") }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_CALENDAR -> startActivity(Intent(this, CalendarActivity::class.java))
            MENU_REMINDERS -> startActivity(Intent(this, ReminderListActivity::class.java))
            MENU_MULTI -> setMultiSelect(true)
            R.id.action_select_all -> adapter.selectAll()
            R.id.action_batch_delete -> batchDelete()
            R.id.action_batch_done -> batchDone()
            R.id.action_batch_category -> batchCategory()
            R.id.action_batch_undo -> batchUndo()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun setMultiSelect(on: Boolean) {
        if (on) adapter.enterMultiSelect() else { adapter.exitMultiSelect(); lastBatchDeleted = emptyList() }
        backCallback.isEnabled = on
        supportActionBar?.title = if (on) "多选" else getString(R.string.app_name)
        invalidateOptionsMenu()
    }

    /**
     * The selection is returned either way; an empty one also shows a toast, and callers then
     * return through ifEmpty.
     */
    private fun selectedOrToast(): List<Note> = adapter.getSelectedNotes().also {
        if (it.isEmpty()) Toast.makeText(this, "请先选择笔记", Toast.LENGTH_SHORT).show()
    }

    private fun batchDelete() {
        val sel = selectedOrToast().ifEmpty { return }
        sel.forEach { n -> dbHelper.softDelete(n.id); n.syncId?.let { addLocallyDeletedSyncId(it) } }
        lastBatchDeleted = sel
        loadNotes()
        Toast.makeText(this, "已删除 ${sel.size} 条", Toast.LENGTH_SHORT).show()
        // The sync job is kept so batchUndo can wait for it before restoring.
        batchJob = io { sel.forEach { syncDeletedNote(this, it) } }
    }

    /** 全部已完成则全部取消完成,否则全部标为完成 */
    private fun batchDone() {
        val sel = selectedOrToast().ifEmpty { return }
        // Example: with three notes selected and two done, done becomes true and all three are
        // marked done.
        val done = !sel.all { it.isDone }
        val updated = sel.map { it.copy(isDone = done, updatedAt = now()) }
        updated.forEach { dbHelper.update(it) }
        loadNotes()
        batchJob = io { updated.forEach { syncUpdatedNote(it, this) } }
    }

    private fun batchCategory() {
        val sel = selectedOrToast().ifEmpty { return }
        val cats = categoryChoices()
        // Index i maps back to its key through the same LinkedHashMap order that produced the
        // values array.
        AlertDialog.Builder(this).setTitle("移动到分类").setItems(cats.values.toTypedArray()) { _, i ->
            val key = cats.keys.elementAt(i)
            val updated = sel.map { it.copy(category = key, updatedAt = now()) }
            updated.forEach { dbHelper.update(it) }
            loadNotes()
            // Each original note is paired with its updated copy for syncChangedCategory.
            batchJob = io { sel.zip(updated).forEach { (n, u) -> syncChangedCategory(this, n, u) } }
        }.show()
    }

    /** 撤销上一次批量删除(恢复并反向同步),然后退出多选 */
    private fun batchUndo() {
        val undo = lastBatchDeleted
        val pending = batchJob
        // Both lists are captured before setMultiSelect clears lastBatchDeleted. The restores wait
        // for the pending batch job, so they run after its sync.
        if (undo.isNotEmpty()) io { pending?.join(); undo.forEach { DeleteWithUndoTask(this, it).run() } }
        setMultiSelect(false)
    }
}

/** LoadTagsCoroutine 在主线程上交来按标签筛选后的笔记 */
fun showFilteredNotes(activity: MainActivity, notes: List<Note>) {
    // lifecycleScope launches on the main dispatcher, so the list views are updated on the UI
    // thread.
    activity.lifecycleScope.launch { activity.loadTagViewUpdate(notes) }
}

/** 最近笔记横条:点按打开 */
class RecentNotesAdapter(private val onClick: (Note) -> Unit) : RecyclerView.Adapter<RecentNotesAdapter.Holder>() {
    private var notes = listOf<Note>()

    class Holder(val tv: TextView) : RecyclerView.ViewHolder(tv)

    /**
     * The whole list is replaced and fully redrawn on each update.
     */
    fun update(list: List<Note>) { notes = list; notifyDataSetChanged() }

    override fun getItemCount() = notes.size

    /**
     * Rows are built in code: a single line, width capped at 420 pixels, blue text.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
        setPadding(24, 12, 24, 12); maxLines = 1; maxWidth = 420; setTextColor(0xFF1A73E8.toInt())
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val n = notes[position]
        holder.tv.text = n.title
        holder.tv.setOnClickListener { onClick(n) }
    }
}
