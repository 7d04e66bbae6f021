/*
 * Keeps notes, their reminders and saved versions in one SQLite database, reached through a single
 * shared helper that getInstance creates lazily. A note is never removed when deleted: deleted_at
 * holds the deletion time, so 0 marks a live note and anything above 0 marks one in the trash, and
 * archived = 1 hides a live note from the main lists. Most writes stamp updated_at with the
 * current time, and the sync queries (getUnsynced, getDirty, getDirtyDeleted) pick rows by that
 * timestamp and by whether sync_id is set. cursorToNote is the one place rows turn back into Note
 * objects for every note query.
 */
package com.telravan.ainote

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens "ainote.db" at schema version 12 through the application context, so the helper never
 * holds on to the context it was first given.
 */
class NoteDbHelper private constructor(context: android.content.Context)
    : SQLiteOpenHelper(context.applicationContext, "ainote.db", null, 12) {

    companion object {
        /**
         * Marked volatile so a helper published inside the synchronized block is seen at once by
         * threads that read it without taking the lock.
         */
        @Volatile private var instance: NoteDbHelper? = null

        /**
         * Double-checked locking: the unlocked read serves the common case, and the second check
         * inside synchronized stops two threads that both saw null from each building a helper.
         */
        fun getInstance(context: android.content.Context): NoteDbHelper {
            return instance ?: synchronized(this) {
                instance ?: NoteDbHelper(context).also { instance = it }
            }
        }

        /** 关闭并丢弃当前实例，下次 getInstance 时重建 */
        fun resetInstance() {
            // Closing releases the open database connections; after instance is null, the next
            // getInstance call builds a fresh helper that reopens the file.
            instance?.close()
            instance = null
        }
    }

    /**
     * Android runs onConfigure before onCreate or onUpgrade, so write-ahead logging is on before
     * any schema work and lets reads run alongside a write.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Builds the full current schema in one step for a fresh install, so no onUpgrade step
        // runs on a new database.
        db.execSQL("""CREATE TABLE IF NOT EXISTS notes (
            id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, content TEXT DEFAULT '',
            category TEXT DEFAULT 'inbox', created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL,
            is_done INTEGER DEFAULT 0, color TEXT DEFAULT '', pinned INTEGER DEFAULT 0,
            sort_order INTEGER DEFAULT 0, deleted_at INTEGER DEFAULT 0, tags TEXT DEFAULT '',
            attachment_path TEXT DEFAULT '', note_color TEXT DEFAULT '', archived INTEGER DEFAULT 0,
            status TEXT DEFAULT 'todo', audio_path TEXT DEFAULT '',
            sync_id INTEGER DEFAULT NULL, encrypted INTEGER DEFAULT 0)""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS reminders (
            id INTEGER PRIMARY KEY AUTOINCREMENT, note_id INTEGER NOT NULL,
            content TEXT DEFAULT '', timestamp INTEGER NOT NULL,
            repeat_mode TEXT DEFAULT 'none', created_at INTEGER NOT NULL)""")
        db.execSQL("CREATE TABLE IF NOT EXISTS note_versions (id INTEGER PRIMARY KEY AUTOINCREMENT, note_id INTEGER NOT NULL, title TEXT, content TEXT, saved_at INTEGER NOT NULL)")
    }

    /**
     * Each step is gated on oldVersion alone, so a database opened from any older version runs
     * every later step in order; for example oldVersion 6 runs the steps for 7, 8, 9 and 10.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        try {
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE notes ADD COLUMN updated_at INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE notes ADD COLUMN color TEXT DEFAULT ''")
            }
            if (oldVersion < 3) db.execSQL("ALTER TABLE notes ADD COLUMN pinned INTEGER DEFAULT 0")
            if (oldVersion < 4) db.execSQL("ALTER TABLE notes ADD COLUMN sort_order INTEGER DEFAULT 0")
            if (oldVersion < 5) {
                db.execSQL("ALTER TABLE notes ADD COLUMN deleted_at INTEGER DEFAULT 0")
                db.execSQL("ALTER TABLE notes ADD COLUMN tags TEXT DEFAULT ''")
                db.execSQL("ALTER TABLE notes ADD COLUMN attachment_path TEXT DEFAULT ''")
            }
            if (oldVersion < 6) {
                db.execSQL("ALTER TABLE notes ADD COLUMN note_color TEXT DEFAULT ''")
                db.execSQL("ALTER TABLE notes ADD COLUMN archived INTEGER DEFAULT 0")
            }
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE notes ADD COLUMN status TEXT DEFAULT 'todo'")
                db.execSQL("ALTER TABLE notes ADD COLUMN audio_path TEXT DEFAULT ''")
                db.execSQL("""CREATE TABLE IF NOT EXISTS reminders (
                    id INTEGER PRIMARY KEY AUTOINCREMENT, note_id INTEGER NOT NULL,
                    content TEXT DEFAULT '', timestamp INTEGER NOT NULL,
                    repeat_mode TEXT DEFAULT 'none', created_at INTEGER NOT NULL)""")
            }
            if (oldVersion < 8) db.execSQL("ALTER TABLE notes ADD COLUMN sync_id INTEGER DEFAULT NULL")
            if (oldVersion < 9) db.execSQL("CREATE TABLE IF NOT EXISTS note_versions (id INTEGER PRIMARY KEY AUTOINCREMENT, note_id INTEGER NOT NULL, title TEXT, content TEXT, saved_at INTEGER NOT NULL)")
            if (oldVersion < 10) db.execSQL("ALTER TABLE notes ADD COLUMN encrypted INTEGER DEFAULT 0")
        } catch (e: Exception) {
            android.util.Log.e("NoteDbHelper", "onUpgrade error: ${e.message}")
            onCreate(db)
        }
    }

    fun insert(note: Note): Long {
        // Booleans are stored as 1 or 0, and id is left out so AUTOINCREMENT assigns it;
        // SQLiteDatabase.insert returns that new row id, or -1 if the insert fails.
        val cv = ContentValues().apply {
            put("title", note.title)
            put("content", note.content)
            put("category", note.category)
            put("created_at", note.createdAt)
            put("updated_at", note.updatedAt)
            put("is_done", if (note.isDone) 1 else 0)
            put("color", note.color)
            put("pinned", if (note.pinned) 1 else 0)
            put("sort_order", note.sortOrder)
            put("deleted_at", note.deletedAt)
            put("tags", note.tags)
            put("attachment_path", note.attachmentPath)
            put("note_color", note.noteColor)
            put("archived", if (note.archived) 1 else 0)
            put("status", note.status)
            put("audio_path", note.audioPath)
            // A null syncId leaves the column out, so the row takes its DEFAULT NULL and shows up
            // in getUnsynced.
            note.syncId?.let { put("sync_id", it) }
            put("encrypted", if (note.encrypted) 1 else 0)
        }
        return writableDatabase.insert("notes", null, cv)
    }

    /**
     * Writes every editable column for the row matching note.id, but never created_at; pass
     * updateTimestamp = false to keep the note's own updated_at, for instance when storing data
     * received from a sync.
     */
    fun update(note: Note, updateTimestamp: Boolean = true) {
        val cv = ContentValues().apply {
            put("title", note.title)
            put("content", note.content)
            put("category", note.category)
            // With the default true, updated_at becomes now, which makes the row newer than any
            // earlier sinceTs and so returned by getDirty.
            put("updated_at", if (updateTimestamp) System.currentTimeMillis() else note.updatedAt)
            put("is_done", if (note.isDone) 1 else 0)
            put("color", note.color)
            put("pinned", if (note.pinned) 1 else 0)
            put("tags", note.tags)
            put("attachment_path", note.attachmentPath)
            put("note_color", note.noteColor)
            put("archived", if (note.archived) 1 else 0)
            put("status", note.status)
            put("audio_path", note.audioPath)
            // A null syncId is skipped here, so an update never clears a sync_id that is already
            // stored.
            note.syncId?.let { put("sync_id", it) }
            put("encrypted", if (note.encrypted) 1 else 0)
            put("deleted_at", note.deletedAt)
            put("sort_order", note.sortOrder)
        }
        writableDatabase.update("notes", cv, "id = ?", arrayOf(note.id.toString()))
    }

    fun updateSyncId(localId: Long, syncId: Int) {
        // Sets only sync_id and leaves updated_at untouched, so linking a local row to its remote
        // id does not mark it dirty again.
        writableDatabase.execSQL("UPDATE notes SET sync_id = ? WHERE id = ?", arrayOf(syncId.toString(), localId.toString()))
    }

    fun getBySyncId(syncId: Int): Note? {
        val c = readableDatabase.query("notes", null, "sync_id = ?", arrayOf(syncId.toString()), null, null, null)
        var note: Note? = null
        try {
            // Only the first matching row is read if several rows share the same sync_id.
            if (c.moveToFirst()) note = cursorToNote(c)
        } finally {
            c.close()
        }
        return note
    }

    fun getUnsynced(): List<Note> {
        // Live notes with no remote id yet, oldest created first; archived notes are included
        // because only deleted_at is filtered.
        val c = readableDatabase.query("notes", null, "sync_id IS NULL AND deleted_at = 0", null, null, null, "created_at ASC")
        val list = mutableListOf<Note>()
        while (c.moveToNext()) list.add(cursorToNote(c))
        c.close()
        return list
    }

    fun getAllSynced(): List<Note> {
        val c = readableDatabase.query("notes", null, "sync_id IS NOT NULL AND deleted_at = 0", null, null, null, null)
        val list = mutableListOf<Note>()
        while (c.moveToNext()) list.add(cursorToNote(c))
        c.close()
        return list
    }

    /**
     * With sinceTs above 0 only rows trashed or changed after that time come back; with 0 every
     * trashed synced note qualifies. Either way the newest 100 by updated_at are returned.
     */
    fun getDirtyDeleted(sinceTs: Long = 0): List<Note> {
        val where = if (sinceTs > 0) "sync_id IS NOT NULL AND deleted_at > 0 AND updated_at > ?" else "sync_id IS NOT NULL AND deleted_at > 0"
        val args = if (sinceTs > 0) arrayOf(sinceTs.toString()) else null
        // The LIMIT rides in the orderBy string, which SQLiteDatabase.query appends after ORDER BY
        // as written.
        val c = readableDatabase.query("notes", null, where, args, null, null, "updated_at DESC LIMIT 100")
        val list = mutableListOf<Note>()
        while (c.moveToNext()) list.add(cursorToNote(c))
        c.close()
        return list
    }

    /**
     * Same filter and 100-row cap as getDirtyDeleted but for live synced notes, archived ones
     * included.
     */
    fun getDirty(sinceTs: Long = 0): List<Note> {
        val where = if (sinceTs > 0) "sync_id IS NOT NULL AND deleted_at = 0 AND updated_at > ?" else "sync_id IS NOT NULL AND deleted_at = 0"
        val args = if (sinceTs > 0) arrayOf(sinceTs.toString()) else null
        val c = readableDatabase.query("notes", null, where, args, null, null, "updated_at DESC LIMIT 100")
        val list = mutableListOf<Note>()
        while (c.moveToNext()) list.add(cursorToNote(c))
        c.close()
        return list
    }

    /**
     * Columns are looked up by name, so the result does not depend on column order;
     * getColumnIndexOrThrow throws for a missing column, and the try blocks around the later
     * columns turn that into a default.
     */
    private fun cursorToNote(c: android.database.Cursor): Note {
        val id = c.getLong(c.getColumnIndexOrThrow("id"))
        val title = c.getString(c.getColumnIndexOrThrow("title"))
        val content = c.getString(c.getColumnIndexOrThrow("content"))
        val category = c.getString(c.getColumnIndexOrThrow("category"))
        val createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"))
        val updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at"))
        // Any stored value other than 1 reads as false, and the same holds for pinned, archived
        // and encrypted.
        val isDone = c.getInt(c.getColumnIndexOrThrow("is_done")) == 1
        val color = c.getString(c.getColumnIndexOrThrow("color"))
        val pinned = c.getInt(c.getColumnIndexOrThrow("pinned")) == 1
        val deletedAt = c.getLong(c.getColumnIndexOrThrow("deleted_at"))
        val tags = c.getString(c.getColumnIndexOrThrow("tags"))
        val attachmentPath = c.getString(c.getColumnIndexOrThrow("attachment_path"))
        val noteColor = try { c.getString(c.getColumnIndexOrThrow("note_color")) } catch (_: Exception) { "" }
        val archived = try { c.getInt(c.getColumnIndexOrThrow("archived")) == 1 } catch (_: Exception) { false }
        val status = try { c.getString(c.getColumnIndexOrThrow("status")) ?: "todo" } catch (_: Exception) { "todo" }
        val audioPath = try { c.getString(c.getColumnIndexOrThrow("audio_path")) ?: "" } catch (_: Exception) { "" }
        // Cursor.getInt returns 0 for a NULL cell, so isNull is checked to tell an unsynced row
        // (null) apart from a real value.
        val syncId = try { val v = c.getInt(c.getColumnIndexOrThrow("sync_id")); if (c.isNull(c.getColumnIndexOrThrow("sync_id"))) null else v } catch (_: Exception) { null }
        val encrypted = try { c.getInt(c.getColumnIndexOrThrow("encrypted")) == 1 } catch (_: Exception) { false }
        return Note(id, title, content, category, createdAt, updatedAt, isDone, color, pinned, deletedAt = deletedAt, tags = tags, attachmentPath = attachmentPath, noteColor = noteColor, archived = archived, status = status, audioPath = audioPath, syncId = syncId, encrypted = encrypted)
    }

    fun getAll(category: String? = null): List<Note> {
        val where = "deleted_at = 0 AND archived = 0"
        // null and "all" both list every category, pinned first, up to 500 rows; a named category
        // gets up to 100 rows ordered only by updated_at.
        val c = when (category) {
            null, "all" -> readableDatabase.query("notes", null, where, null, null, null, "pinned DESC, updated_at DESC LIMIT 500")
            else -> readableDatabase.query("notes", null, "$where AND category = ?", arrayOf(category), null, null, "updated_at DESC LIMIT 100")
        }
        val notes = mutableListOf<Note>()
        while (c.moveToNext()) notes.add(cursorToNote(c))
        c.close()
        return notes
    }

    /**
     * Delete is a soft delete: the row stays in the table with deleted_at set and can come back
     * through restoreFromTrash.
     */
    fun delete(id: Long) { softDelete(id) }

    fun softDelete(id: Long) {
        // Both timestamps come from separate currentTimeMillis calls; bumping updated_at lets
        // getDirtyDeleted with a sinceTs find the change.
        writableDatabase.execSQL("UPDATE notes SET deleted_at = ?, updated_at = ? WHERE id = ?",
            arrayOf(System.currentTimeMillis().toString(), System.currentTimeMillis().toString(), id.toString()))
    }

    /**
     * Setting deleted_at back to 0 returns the note to the live lists, and the new updated_at
     * makes it appear in getDirty.
     */
    fun restoreFromTrash(id: Long) {
        writableDatabase.execSQL("UPDATE notes SET deleted_at = 0, updated_at = ? WHERE id = ?",
            arrayOf(System.currentTimeMillis().toString(), id.toString()))
    }

    fun getTrash(): List<Note> {
        val c = readableDatabase.query("notes", null, "deleted_at > 0", null, null, null, "deleted_at DESC LIMIT 200")
        val notes = mutableListOf<Note>()
        while (c.moveToNext()) notes.add(cursorToNote(c))
        c.close()
        return notes
    }

    /**
     * Permanently removes every trashed row, whatever its age; reminders and versions are kept in
     * their own tables keyed by note_id.
     */
    fun emptyTrash() { writableDatabase.delete("notes", "deleted_at > 0", null) }

    fun cleanOldTrash(days: Int) {
        // For days = 30 the threshold is now minus 2,592,000,000 ms, and only notes trashed before
        // that moment are removed.
        val threshold = System.currentTimeMillis() - days * 24 * 60 * 60 * 1000L
        writableDatabase.delete("notes", "deleted_at > 0 AND deleted_at < ?", arrayOf(threshold.toString()))
    }

    /**
     * Tags are stored as one comma-separated string, so the four patterns match the tag as the
     * whole value, first, last or in the middle; for "work" they are "work", "work,%", "%,work"
     * and "%,work,%".
     */
    fun getNotesByTag(tag: String): List<Note> {
        // % and _ are escaped so a tag holding them matches those characters literally instead of
        // acting as LIKE wildcards.
        val escaped = tag.replace("%", "\\%").replace("_", "\\_")
        val c = readableDatabase.query("notes", null,
            "deleted_at = 0 AND archived = 0 AND (tags = ? OR tags LIKE ? ESCAPE '\\' OR tags LIKE ? ESCAPE '\\' OR tags LIKE ? ESCAPE '\\')",
            arrayOf(tag, "$escaped,%", "%,$escaped", "%,$escaped,%"),
            null, null, "pinned DESC, updated_at DESC LIMIT 100")
        val notes = mutableListOf<Note>()
        while (c.moveToNext()) notes.add(cursorToNote(c))
        c.close()
        return notes
    }

    fun getAllTags(): List<String> {
        // DISTINCT works on whole tag strings, so the set below does the per-tag dedupe; for rows
        // "a, b" and "b,c" the result is [a, b, c].
        val c = readableDatabase.rawQuery("SELECT DISTINCT tags FROM notes WHERE deleted_at = 0 AND archived = 0 AND tags != ''", null)
        val tags = mutableSetOf<String>()
        while (c.moveToNext()) {
            val tagStr = c.getString(0)
            // Items are trimmed and empty pieces dropped, so stray spaces and doubled commas add
            // no tags.
            tagStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { tags.add(it) }
        }
        c.close()
        return tags.sorted()
    }

    fun countByCategory(category: String): Int {
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds even when no note
        // matches.
        val c = readableDatabase.rawQuery("SELECT COUNT(*) FROM notes WHERE category = ? AND deleted_at = 0 AND archived = 0", arrayOf(category))
        c.moveToFirst()
        val count = c.getInt(0)
        c.close()
        return count
    }

    fun toggleDone(id: Long, done: Boolean) {
        // is_done is bound as an Int next to String arguments; execSQL takes an Any array, so the
        // mixed types are accepted.
        writableDatabase.execSQL("UPDATE notes SET is_done = ?, updated_at = ? WHERE id = ?",
            arrayOf(if (done) 1 else 0, System.currentTimeMillis().toString(), id.toString()))
    }

    fun search(query: String): List<Note> {
        // The escaped text is wrapped in % for a substring match over title, content and tags; an
        // empty query becomes "%%" and returns up to 50 live notes.
        val escaped = query.replace("%", "\\%").replace("_", "\\_")
        val like = "%$escaped%"
        val c = readableDatabase.query("notes", null,
            "deleted_at = 0 AND archived = 0 AND (title LIKE ? ESCAPE '\\' OR content LIKE ? ESCAPE '\\' OR tags LIKE ? ESCAPE '\\')",
            arrayOf(like, like, like), null, null, "pinned DESC, updated_at DESC LIMIT 50")
        val notes = mutableListOf<Note>()
        while (c.moveToNext()) notes.add(cursorToNote(c))
        c.close()
        return notes
    }

    /**
     * Categories with no live, unarchived notes are absent from the map rather than mapped to 0.
     */
    fun countByCategory(): Map<String, Int> {
        val c = readableDatabase.rawQuery(
            "SELECT category, COUNT(*) FROM notes WHERE deleted_at = 0 AND archived = 0 GROUP BY category", null)
        val map = mutableMapOf<String, Int>()
        while (c.moveToNext()) map[c.getString(0)] = c.getInt(1)
        c.close()
        return map
    }

    fun countAll(): Int {
        val c = readableDatabase.rawQuery("SELECT COUNT(*) FROM notes WHERE deleted_at = 0 AND archived = 0", null)
        c.moveToFirst()
        val count = c.getInt(0)
        c.close()
        return count
    }

    fun countTrash(): Int {
        val c = readableDatabase.rawQuery("SELECT COUNT(*) FROM notes WHERE deleted_at > 0", null)
        c.moveToFirst()
        val count = c.getInt(0)
        c.close()
        return count
    }

    fun exportAll(): String {
        // Exports what getAll returns: live, unarchived notes of every category, pinned first, at
        // most 500.
        val notes = getAll()
        val sb = StringBuilder()
        sb.appendLine("# AI Note Export")
        // The header uses the current time and each note its created_at, both written as Locale.US
        // digits.
        sb.appendLine("# Export: ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(java.util.Date())}")
        sb.appendLine()
        for (note in notes) {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
            sb.appendLine("## [${note.category}] ${note.title} ${if (note.isDone) "[Done]" else ""}")
            sb.appendLine("Time: ${sdf.format(java.util.Date(note.createdAt))}")
            if (note.tags.isNotEmpty()) sb.appendLine("Tags: ${note.tags}")
            if (note.content.isNotEmpty()) sb.appendLine(note.content)
            sb.appendLine()
            sb.appendLine("---")
            sb.appendLine()
        }
        return sb.toString()
    }

    /**
     * Takes the soft-deleted row back out of the trash, so the note keeps its id and sync id
     * instead of coming back as a second row.
     */
    fun undoDelete(note: Note): Long { restoreFromTrash(note.id); return note.id }

    fun togglePin(id: Long, pinned: Boolean) {
        writableDatabase.execSQL("UPDATE notes SET pinned = ?, updated_at = ? WHERE id = ?",
            arrayOf(if (pinned) 1 else 0, System.currentTimeMillis().toString(), id.toString()))
    }

    /**
     * updated_at is left alone, so reordering never makes a note dirty for sync.
     */
    fun updateSortOrder(id: Long, order: Long) {
        writableDatabase.execSQL("UPDATE notes SET sort_order = ? WHERE id = ?",
            arrayOf(order.toString(), id.toString()))
    }

    /**
     * Archiving hides the note from getAll, search and the counts but not from getDirty, which
     * filters only deleted_at.
     */
    fun archiveNote(id: Long) {
        writableDatabase.execSQL("UPDATE notes SET archived = 1, updated_at = ? WHERE id = ?",
            arrayOf(System.currentTimeMillis().toString(), id.toString()))
    }

    fun unarchiveNote(id: Long) {
        writableDatabase.execSQL("UPDATE notes SET archived = 0, updated_at = ? WHERE id = ?",
            arrayOf(System.currentTimeMillis().toString(), id.toString()))
    }

    fun getArchived(): List<Note> {
        // No LIMIT here, so every archived live note is read into memory.
        val c = readableDatabase.query("notes", null, "deleted_at = 0 AND archived = 1", null, null, null, "updated_at DESC")
        val notes = mutableListOf<Note>()
        while (c.moveToNext()) notes.add(cursorToNote(c))
        c.close()
        return notes
    }

    fun countArchived(): Int {
        val c = readableDatabase.rawQuery("SELECT COUNT(*) FROM notes WHERE deleted_at = 0 AND archived = 1", null)
        c.moveToFirst()
        val count = c.getInt(0)
        c.close()
        return count
    }

    // ========== 通过 ID 获取单条笔记（含已删除） ==========

    fun getNoteById(id: Long): Note? {
        val c = readableDatabase.query("notes", null, "id = ?", arrayOf(id.toString()), null, null, null)
        var note: Note? = null
        // The query runs without a deleted_at filter, so a trashed note is also found.
        if (c.moveToFirst()) note = cursorToNote(c)
        c.close()
        return note
    }

    /** 按标题查找笔记 */
    fun getNoteByTitle(title: String): Note? {
        // When several live notes share the title, whichever row SQLite returns first is used;
        // archived notes can match.
        val c = readableDatabase.query("notes", null,
            "title = ? AND deleted_at = 0", arrayOf(title), null, null, null)
        var note: Note? = null
        if (c.moveToFirst()) note = cursorToNote(c)
        c.close()
        return note
    }

    /** 按日期获取笔记 */
    fun getByDate(year: Int, month: Int, day: Int): List<Note> {
        // Calendar.set with six fields leaves the millisecond field untouched, which is why it is
        // set on its own after each call; month is 0-based here as well.
        val cal = java.util.Calendar.getInstance()
        // The range runs from 00:00:00.000 to 23:59:59.999 of the same day.
        cal.set(year, month, day, 0, 0, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        val start = cal.timeInMillis
        cal.set(year, month, day, 23, 59, 59)
        cal.set(java.util.Calendar.MILLISECOND, 999)
        val end = cal.timeInMillis
        val c = readableDatabase.query("notes", null,
            "deleted_at = 0 AND archived = 0 AND created_at >= ? AND created_at <= ?",
            arrayOf(start.toString(), end.toString()), null, null, "created_at DESC")
        val notes = mutableListOf<Note>()
        while (c.moveToNext()) notes.add(cursorToNote(c))
        c.close()
        return notes
    }

    /** 获取指定月份有笔记的日期集合 */
    fun getDatesWithNotes(year: Int, month: Int): Set<Int> {
        val cal = java.util.Calendar.getInstance()
        // Calendar months are 0-based, so month 0 is January. The end is one millisecond before
        // the next month's start, for example Feb 1 00:00:00.000 gives Jan 31 23:59:59.999.
        cal.set(year, month, 1, 0, 0, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        val start = cal.timeInMillis
        cal.add(java.util.Calendar.MONTH, 1)
        // Stepping back one millisecond from the next month's start handles 28-, 30- and 31-day
        // months without a table of lengths.
        cal.add(java.util.Calendar.MILLISECOND, -1)
        val end = cal.timeInMillis
        val c = readableDatabase.rawQuery(
            "SELECT DISTINCT created_at FROM notes WHERE deleted_at = 0 AND archived = 0 AND created_at >= ? AND created_at <= ?",
            arrayOf(start.toString(), end.toString()))
        val days = mutableSetOf<Int>()
        while (c.moveToNext()) {
            val cal2 = java.util.Calendar.getInstance().apply { timeInMillis = c.getLong(0) }
            // The SQL bounds already hold each created_at inside the month, and this check keeps
            // only days that fall in the requested year and month in the default time zone.
            if (cal2.get(java.util.Calendar.YEAR) == year && cal2.get(java.util.Calendar.MONTH) == month) {
                days.add(cal2.get(java.util.Calendar.DAY_OF_MONTH))
            }
        }
        c.close()
        return days
    }

    /** 按状态查询笔记 */
    fun getByStatus(status: String): List<Note> {
        // No LIMIT, and pinned notes come first within the status.
        val c = readableDatabase.query("notes", null,
            "deleted_at = 0 AND archived = 0 AND status = ?", arrayOf(status),
            null, null, "pinned DESC, updated_at DESC")
        val notes = mutableListOf<Note>()
        while (c.moveToNext()) notes.add(cursorToNote(c))
        c.close()
        return notes
    }

    /** 更新笔记状态 */
    fun updateStatus(id: Long, status: String) {
        writableDatabase.execSQL(
            "UPDATE notes SET status = ?, updated_at = ? WHERE id = ?",
            arrayOf(status, System.currentTimeMillis().toString(), id.toString())
        )
    }

    // ========== 提醒（第 7 版）==========

    fun insertReminder(noteId: Long, content: String, timestamp: Long, repeatMode: String): Long {
        // created_at is the time of insertion, while timestamp is the caller's time for the
        // reminder; the new row id is returned.
        val cv = ContentValues().apply {
            put("note_id", noteId)
            put("content", content)
            put("timestamp", timestamp)
            put("repeat_mode", repeatMode)
            put("created_at", System.currentTimeMillis())
        }
        return writableDatabase.insert("reminders", null, cv)
    }

    fun getRemindersForNote(noteId: Long): List<Triple<Long, String, Long>> {
        val c = readableDatabase.query("reminders", null, "note_id = ?", arrayOf(noteId.toString()), null, null, "timestamp ASC")
        val list = mutableListOf<Triple<Long, String, Long>>()
        // Reads by column position following the CREATE order: 0 is id, 2 content and 3 timestamp,
        // with note_id at 1 skipped.
        while (c.moveToNext()) list.add(Triple(c.getLong(0), c.getString(2), c.getLong(3)))
        c.close()
        return list
    }

    fun deleteReminder(id: Long) {
        writableDatabase.delete("reminders", "id = ?", arrayOf(id.toString()))
    }

    // ========== 笔记版本历史 ==========

    data class NoteVersion(val id: Long, val title: String, val content: String, val savedAt: Long)

    /**
     * Snapshots the note's current title and content; getNoteById finds trashed notes too, and an
     * unknown id saves nothing.
     */
    fun saveVersion(noteId: Long) {
        val note = getNoteById(noteId) ?: return
        val cv = ContentValues().apply {
            put("note_id", noteId)
            put("title", note.title)
            put("content", note.content)
            put("saved_at", System.currentTimeMillis())
        }
        writableDatabase.insert("note_versions", null, cv)
        /**
         * Keeps only the 10 newest versions per note, so the 11th save drops the oldest one.
         */
        writableDatabase.execSQL("DELETE FROM note_versions WHERE note_id = ? AND id NOT IN (SELECT id FROM note_versions WHERE note_id = ? ORDER BY saved_at DESC LIMIT 10)",
            arrayOf(noteId.toString(), noteId.toString()))
    }

    fun getVersions(noteId: Long): List<NoteVersion> {
        val c = readableDatabase.query("note_versions", null, "note_id = ?", arrayOf(noteId.toString()), null, null, "saved_at DESC")
        val list = mutableListOf<NoteVersion>()
        while (c.moveToNext()) {
            // Positions 0, 2, 3 and 4 are id, title, content and saved_at; note_id at position 1
            // is skipped.
            list.add(NoteVersion(c.getLong(0), c.getString(2), c.getString(3), c.getLong(4)))
        }
        c.close()
        return list
    }

    /**
     * Only reads the version; it does not change the notes table, so applying the returned title
     * and content is the caller's step.
     */
    fun restoreVersion(versionId: Long): NoteVersion? {
        val c = readableDatabase.query("note_versions", null, "id = ?", arrayOf(versionId.toString()), null, null, null)
        var v: NoteVersion? = null
        if (c.moveToFirst()) v = NoteVersion(c.getLong(0), c.getString(2), c.getString(3), c.getLong(4))
        c.close()
        return v
    }

    /**
     * Same query as getNoteByTitle, so the first matching live note is returned, archived or not.
     */
    fun getByTitle(title: String): Note? {
        val c = readableDatabase.query("notes", null, "title = ? AND deleted_at = 0", arrayOf(title), null, null, null)
        var note: Note? = null
        if (c.moveToFirst()) note = cursorToNote(c)
        c.close()
        return note
    }

    fun getBacklinks(title: String): List<Note> {
        // Finds notes whose content contains "[[title]]"; backslash is escaped before % and _, so
        // the escapes added for those are not doubled. For "a_b" the pattern is "%[[a\_b]]%", and
        // archived notes are included.
        val c = readableDatabase.query("notes", null,
            "deleted_at = 0 AND content LIKE ? ESCAPE '\\'", arrayOf("%[[${title.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")}]]%"), null, null, "updated_at DESC")
        val notes = mutableListOf<Note>()
        while (c.moveToNext()) notes.add(cursorToNote(c))
        c.close()
        return notes
    }

    fun getAllTitles(): List<String> {
        // Up to 500 titles of live, unarchived notes, most recently updated first.
        val c = readableDatabase.rawQuery("SELECT title FROM notes WHERE deleted_at = 0 AND archived = 0 ORDER BY updated_at DESC LIMIT 500", null)
        val titles = mutableListOf<String>()
        while (c.moveToNext()) titles.add(c.getString(0))
        c.close()
        return titles
    }

    fun getRecentNotes(limit: Int = 5): List<Note> {
        // The limit goes through query's own limit argument, so the default returns the five most
        // recently updated live notes.
        val c = readableDatabase.query("notes", null, "deleted_at = 0 AND archived = 0", null, null, null, "updated_at DESC", limit.toString())
        val list = mutableListOf<Note>()
        while (c.moveToNext()) list.add(cursorToNote(c))
        c.close()
        return list
    }
}
