/*
 * Note editor screen. It loads the note from the note_id extra or starts a new one, edits the
 * title, Markdown content and comma-separated tags, and handles attachments, encryption, history,
 * reminders and AI helpers. persist is the single database write path: it inserts or updates the
 * row, saves a version first when updating, and notifies the widget. Save, encrypt and reminder
 * each call persist before doing anything else. While a note is encrypted, the editor keeps the
 * cipher text in encryptedContent and disables editing, and persist writes that text back
 * unchanged. saveAndFinish then pushes the note and this session's new attachments to the server
 * when logged in.
 */
package com.telravan.ainote

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NoteEditorActivity : AppCompatActivity() {
    companion object {
        // Menu items with no id in R.java are added in code.
        const val MENU_AUTO_TAGS = Menu.FIRST
        const val MENU_REMINDER = Menu.FIRST + 1
        // Keys of the repeat modes, in the order of @array/repeat_modes.
        val REPEAT_MODES = arrayOf("none", "daily", "weekly", "monthly", "weekday")

        /** AES-GCM with a SHA-256 key of the password; Base64 of iv + cipher text. */
        private fun encryptText(plain: String, password: String): String {
            // Each call gets a fresh random 12-byte IV, so encrypting the same text twice gives
            // different output.
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Uses a 128-bit tag. The key is the SHA-256 digest of the password, which is 32 bytes
            // long, so the cipher runs as AES-256.
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(password), GCMParameterSpec(128, iv))
            // Layout is the 12 IV bytes followed by the cipher text and tag; NO_WRAP keeps the
            // Base64 on one line.
            return android.util.Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray()), android.util.Base64.NO_WRAP)
        }

        /** Throws when the password is wrong (the GCM tag does not match). */
        private fun decryptText(data: String, password: String): String {
            // The first 12 decoded bytes are read as the IV and the rest as cipher text plus tag,
            // mirroring encryptText.
            val bytes = android.util.Base64.decode(data, android.util.Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, aesKey(password), GCMParameterSpec(128, bytes, 0, 12))
            return String(cipher.doFinal(bytes, 12, bytes.size - 12))
        }

        /**
         * The same password always gives the same key, which decryption relies on.
         */
        private fun aesKey(password: String) =
            SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password.toByteArray()), "AES")
    }

    lateinit var dbHelper: NoteDbHelper
    lateinit var etContent: EditText
    lateinit var etTags: EditText
    /**
     * 0 means a new note not yet stored; persist sets it after the first insert.
     */
    var noteId: Long = 0
    /**
     * Read fresh on every access, from the same preferences file and key as the main screen.
     */
    val aiApiKey: String
        get() = getSharedPreferences("ainote_settings", MODE_PRIVATE).getString("ai_api_key", "") ?: ""

    private lateinit var apiClient: ApiClient
    private lateinit var etTitle: EditText
    private lateinit var tvWordCount: TextView
    private lateinit var chipGroupTags: ChipGroup
    private lateinit var attachmentContainer: LinearLayout
    /**
     * Starts as inbox, is replaced by the intent extra and then by the loaded note.
     */
    private var category = "inbox"
    private var encrypted = false
    /**
     * Holds the stored cipher text while encrypted and is empty otherwise. persist saves it
     * instead of the lock text shown in etContent.
     */
    private var encryptedContent = ""
    /**
     * Absolute file paths, joined with "|||" for the attachmentPath column and split the same way
     * on load.
     */
    private val attachments = mutableListOf<String>()
    // Attachments added in this session; they are uploaded once the note exists on the server.
    private val newAttachments = mutableListOf<String>()

    /**
     * Registered as a field initializer because the result API requires registration before the
     * activity starts.
     */
    private val pickAttachment = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { addAttachment(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_editor)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarEditor))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        dbHelper = NoteDbHelper.getInstance(this)
        apiClient = ApiClient(this)
        etTitle = findViewById(R.id.etEditorTitle)
        etContent = findViewById(R.id.etEditorContent)
        etTags = findViewById(R.id.etEditorTags)
        tvWordCount = findViewById(R.id.tvWordCount)
        chipGroupTags = findViewById(R.id.chipGroupEditorTags)
        attachmentContainer = findViewById(R.id.attachmentContainer)

        noteId = intent.getLongExtra("note_id", 0L)
        // The "all" pseudo-category is never stored, so a new note opened from it lands in inbox.
        category = intent.getStringExtra("category")?.takeIf { it != "all" } ?: "inbox"
        val note = if (noteId > 0) dbHelper.getNoteById(noteId) else null
        // An id with no matching row is treated as a new note, so persist inserts instead of
        // updating.
        if (note == null) noteId = 0
        supportActionBar?.title = if (note == null) "新建笔记" else "编辑笔记"
        note?.let {
            category = it.category
            etTitle.setText(it.title)
            etTags.setText(it.tags)
            // Empty segments are dropped, so an empty attachmentPath gives no attachments.
            attachments.addAll(it.attachmentPath.split("|||").filter { p -> p.isNotEmpty() })
            // Content goes through showLocked, so an encrypted note shows the lock text instead of
            // its cipher text.
            showLocked(it.encrypted, it.content)
        }
        // The listeners are attached after the initial text is set, so the calls below render the
        // first state by hand.
        etContent.addTextChangedListener(afterChanged { updateWordCount() })
        etTags.addTextChangedListener(afterChanged { updateTagsChips() })
        updateWordCount()
        updateTagsChips()
        showAttachments()
        setupFormatBar()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_editor, menu)
        // These items use ids Menu.FIRST and Menu.FIRST + 1, which must differ from the ids of the
        // inflated items.
        menu.add(Menu.NONE, MENU_AUTO_TAGS, Menu.NONE, "AI 自动标签")
        menu.add(Menu.NONE, MENU_REMINDER, Menu.NONE, "设置提醒")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.action_save -> saveAndFinish()
            R.id.action_ai_summary -> {
                val content = etContent.text.toString()
                // Content is read on the main thread before the IO coroutine starts.
                lifecycleScope.launch(Dispatchers.IO) { generateAiSummary(content, this@NoteEditorActivity) }
            }
            MENU_AUTO_TAGS -> runAutoTags()
            R.id.action_add_attachment -> pickAttachment.launch("*/*")
            R.id.action_encrypt -> askPassword("加密笔记") { encryptNote(it) }
            R.id.action_decrypt -> askPassword("解密笔记") { decryptNote(it) }
            R.id.action_delete -> deleteNote()
            R.id.action_history -> showHistory()
            MENU_REMINDER -> showReminderDialog()
            else -> return super.onOptionsItemSelected(item)
        }
        // Every handled item returns true; unhandled items return super's result from the else
        // branch.
        return true
    }

    private fun afterChanged(block: () -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = block()
    }

    private fun updateWordCount() {
        // Counts non-whitespace characters, e.g. "ab c\n" gives 3; the count is blank while
        // encrypted.
        tvWordCount.text = if (encrypted) "" else "${etContent.text.count { !it.isWhitespace() }} 字"
    }

    fun updateTagsChips() {
        chipGroupTags.removeAllViews()
        // Splits on ASCII and full-width commas and skips empty pieces; for example "work, ,home"
        // gives two chips.
        etTags.text.toString().split(",", "，").map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            chipGroupTags.addView(Chip(this).apply { text = it })
        }
    }

    // An encrypted note shows its lock text and cannot be edited until it is decrypted.
    private fun showLocked(locked: Boolean, content: String) {
        encrypted = locked
        encryptedContent = if (locked) content else ""
        etContent.setText(if (locked) "🔒 内容已加密" else content)
        // Editing is disabled because persist ignores the field while encrypted, so any edits
        // would be lost.
        etContent.isEnabled = !locked
        updateWordCount()
    }

    // ---------- save and sync ----------

    /** Writes the note to the database (a version of the old text first) and tells the widget. */
    private fun persist(): Note? {
        val content = if (encrypted) encryptedContent else etContent.text.toString()
        // An empty title falls back to the first 20 characters of the trimmed content's first
        // line. Example: "  Buy milk and eggs tomorrow\nmore" gives "Buy milk and eggs to".
        val title = etTitle.text.toString().trim().ifEmpty { content.trim().lineSequence().firstOrNull()?.take(20) ?: "" }
        // Empty title and empty content mean there is nothing to save; callers treat null as
        // "stop".
        if (title.isEmpty()) {
            Toast.makeText(this, "标题和内容不能都为空", Toast.LENGTH_SHORT).show()
            return null
        }
        val tags = etTags.text.toString().trim()
        // Re-reads the row, so a row deleted in the meantime falls back to an insert.
        val old = if (noteId > 0) dbHelper.getNoteById(noteId) else null
        if (old == null) {
            // The insert passes no encrypted flag and relies on Note's default.
            noteId = dbHelper.insert(Note(title = title, content = content, category = category, tags = tags,
                attachmentPath = attachments.joinToString("|||")))
        } else {
            // The version is saved before the update, so it holds the text being replaced.
            dbHelper.saveVersion(noteId)
            // copy keeps syncId, category and the other stored fields of the existing row.
            dbHelper.update(old.copy(title = title, content = content, tags = tags,
                attachmentPath = attachments.joinToString("|||"), encrypted = encrypted))
        }
        // setPackage limits the broadcast to this app.
        sendBroadcast(Intent(NoteWidget.UPDATE_WIDGET).setPackage(packageName))
        // Read back so callers see the id and syncId as stored.
        return dbHelper.getNoteById(noteId)
    }

    private fun saveAndFinish() {
        val note = persist() ?: return
        if (!apiClient.isLoggedIn()) {
            setResult(Activity.RESULT_OK)
            finish()
            return
        }
        // Copied now because the coroutine runs later, when the list may have changed.
        val uploads = newAttachments.toList()
        val job = lifecycleScope.launch(Dispatchers.IO) {
            try {
                val sid = note.syncId
                // A note without a syncId is created on the server; one with a syncId is updated.
                val result = if (sid == null) apiClient.createNote(note.toRequest()) else apiClient.updateNote(sid, note.toRequest())
                if (result.isFailure) {
                    withContext(Dispatchers.Main) { showSyncFailureToast(this@NoteEditorActivity, result) }
                    // If the note push fails, no attachments are uploaded.
                    return@launch
                }
                val serverId = result.getOrThrow().id
                // The server id is stored locally only for a newly created note.
                if (sid == null) dbHelper.updateSyncId(note.id, serverId)
                else withContext(Dispatchers.Main) { showResyncToast(this@NoteEditorActivity) }
                if (uploads.isNotEmpty()) {
                    withContext(Dispatchers.Main) { showUploadStarted(this@NoteEditorActivity, uploads) }
                    for (path in uploads) {
                        // Each file is tried even if an earlier one failed, and each failure gets
                        // its own toast.
                        val att = apiClient.uploadAttachment(path, serverId)
                        if (att.isFailure) withContext(Dispatchers.Main) { showAttachmentFailureToast(this@NoteEditorActivity, att) }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { showSyncExceptionToast(this@NoteEditorActivity, e) }
            }
        }
        // A second coroutine waits for job through finishAfterUpload, keeping the upload separate
        // from finishing the screen.
        lifecycleScope.launch { finishAfterUpload(job, this@NoteEditorActivity) }
    }

    // ---------- attachments ----------

    private fun addAttachment(uri: Uri) {
        try {
            // Copies go into an attachments folder in app-specific external storage.
            val dir = File(getExternalFilesDir(null), "attachments").apply { mkdirs() }
            val name = (uri.lastPathSegment ?: "file").substringAfterLast('/')
            // The current time in milliseconds is prefixed, so picking two files with the same
            // name gives two distinct copies.
            val file = File(dir, "${System.currentTimeMillis()}_$name")
            contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            attachments.add(file.absolutePath)
            // Tracked separately so that only this session's files are uploaded on save; persist
            // stores all paths with the note.
            newAttachments.add(file.absolutePath)
            showAttachments()
        } catch (e: Exception) {
            Toast.makeText(this, "添加附件失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showAttachments() {
        attachmentContainer.removeAllViews()
        attachments.forEach { path ->
            attachmentContainer.addView(TextView(this).apply { text = "📎 ${File(path).name}"; setPadding(16, 8, 16, 8) })
        }
        findViewById<View>(R.id.attachmentScroll).visibility = if (attachments.isEmpty()) View.GONE else View.VISIBLE
    }

    // ---------- format bar ----------

    private fun setupFormatBar() {
        val actions = mapOf<Int, () -> Unit>(
            R.id.btnBold to { wrapSelection("**") },
            R.id.btnItalic to { wrapSelection("*") },
            R.id.btnStrikethrough to { wrapSelection("~~") },
            R.id.btnCode to { wrapSelection("`") },
            R.id.btnHeading to { prefixLine { "# $it" } },
            R.id.btnQuote to { prefixLine { "> $it" } },
            R.id.btnBullet to { prefixLine(BulletPrefix) },
            R.id.btnNumber to { prefixLine { "1. $it" } },
            R.id.btnCheckbox to { prefixLine { "- [ ] $it" } },
            R.id.btnDivider to { insertAtCursor("\n---\n") },
            R.id.btnLink to { showLinkDialog() },
            R.id.btnImage to { pickAttachment.launch("image/*") }
        )
        // Every format button does nothing while encrypted, matching the disabled field.
        actions.forEach { (id, action) -> findViewById<View>(id).setOnClickListener { if (!encrypted) action() } }
    }

    private fun wrapSelection(mark: String) {
        // Selection ends may be reversed or -1; min, max and clamping give an ordered,
        // non-negative range. Example: selection 5..2 with "**" wraps characters 2..5 and then
        // reselects 4..7.
        val start = minOf(etContent.selectionStart, etContent.selectionEnd).coerceAtLeast(0)
        val end = maxOf(etContent.selectionStart, etContent.selectionEnd).coerceAtLeast(0)
        val selected = etContent.text.substring(start, end)
        etContent.text.replace(start, end, "$mark$selected$mark")
        etContent.setSelection(start + mark.length, start + mark.length + selected.length)
    }

    private fun prefixLine(transform: (String) -> CharSequence) {
        val text = etContent.text
        val cursor = etContent.selectionStart.coerceAtLeast(0)
        // Finds the line around the cursor: the last newline before the cursor, or -1 which gives
        // 0. Example: "ab\ncd" with the cursor at 4 gives lineStart 3 and lineEnd 5, so "cd"
        // becomes "# cd".
        val lineStart = text.lastIndexOf('\n', cursor - 1) + 1
        val lineEnd = text.indexOf('\n', cursor).let { if (it < 0) text.length else it }
        val line = transform(text.substring(lineStart, lineEnd))
        text.replace(lineStart, lineEnd, line)
        // Puts the cursor at the end of the rewritten line.
        etContent.setSelection(lineStart + line.length)
    }

    private fun insertAtCursor(s: String) {
        val pos = etContent.selectionStart.coerceAtLeast(0)
        etContent.text.insert(pos, s)
        etContent.setSelection(pos + s.length)
    }

    private fun showLinkDialog() {
        // The current title is left out, so a note is not offered a link to its own title.
        val allTitles = dbHelper.getAllTitles().filter { it != etTitle.text.toString() }
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 0) }
        val search = EditText(this).apply { hint = "搜索笔记标题" }
        val listView = ListView(this)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, allTitles)
        search.addTextChangedListener(LinkTitleFilterWatcher(allTitles, listView, layout))
        layout.addView(search)
        layout.addView(listView)
        val dialog = AlertDialog.Builder(this).setTitle("插入笔记链接").setView(layout).setNegativeButton("取消", null).show()
        // Inserts the picked title at the cursor as a [[title]] link and closes the dialog.
        listView.setOnItemClickListener { parent, _, position, _ ->
            insertAtCursor("[[${parent.getItemAtPosition(position)}]]")
            dialog.dismiss()
        }
    }

    // ---------- AI tags ----------

    private fun runAutoTags() {
        // Title and content are read on the main thread before the IO coroutine starts.
        val title = etTitle.text.toString()
        val content = etContent.text.toString()
        Toast.makeText(this, "正在生成标签...", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch(Dispatchers.IO) {
            generateAutoTags(title, content, this@NoteEditorActivity, SaveNoteTagsCallback(this@NoteEditorActivity))
        }
    }

    // ---------- encrypt / decrypt ----------

    private fun askPassword(title: String, onPassword: (String) -> Unit) {
        val input = EditText(this).apply {
            hint = "密码"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this).setTitle(title).setView(input)
            .setPositiveButton("确定") { _, _ ->
                val pwd = input.text.toString()
                // An empty password is rejected before the callback runs.
                if (pwd.isEmpty()) Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show() else onPassword(pwd)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun encryptNote(password: String) {
        // Stops cipher text from being encrypted a second time.
        if (encrypted) { Toast.makeText(this, "笔记已加密", Toast.LENGTH_SHORT).show(); return }
        // Saves the current edits first, so the row exists and the cipher text covers them.
        val note = persist() ?: return
        val cipherText = encryptText(note.content, password)
        dbHelper.update(note.copy(content = cipherText, encrypted = true))
        // Switches the editor to locked mode, so a later persist writes the cipher text back.
        showLocked(true, cipherText)
        Toast.makeText(this, "笔记已加密", Toast.LENGTH_SHORT).show()
        encryptNoteCallback()
    }

    private fun decryptNote(password: String) {
        // The stored row is the source of the cipher text here.
        val note = dbHelper.getNoteById(noteId)
        if (note == null || !note.encrypted) { Toast.makeText(this, "笔记未加密", Toast.LENGTH_SHORT).show(); return }
        // A wrong password fails the GCM tag check and throws, and the note is left unchanged.
        val plain = try { decryptText(note.content, password) } catch (e: Exception) {
            Toast.makeText(this, "密码错误，无法解密", Toast.LENGTH_SHORT).show()
            return
        }
        dbHelper.update(note.copy(content = plain, encrypted = false))
        showLocked(false, plain)
        Toast.makeText(this, "笔记已解密", Toast.LENGTH_SHORT).show()
        decryptNoteCallback()
        // Only a note that already exists on the server gets a follow-up push.
        note.syncId?.let { sid -> lifecycleScope.launch(Dispatchers.IO) { decryptNoteUpdate(this@NoteEditorActivity, apiClient, sid) } }
    }

    // ---------- delete / history / reminder ----------

    private fun deleteNote() {
        // A new, unsaved note has nothing to delete; the screen just closes.
        if (noteId > 0) {
            val sid = dbHelper.getNoteById(noteId)?.syncId
            // The server is told about the deletion only when the note has a syncId.
            dbHelper.softDelete(noteId)
            sendBroadcast(Intent(NoteWidget.UPDATE_WIDGET).setPackage(packageName))
            if (sid != null) lifecycleScope.launch(Dispatchers.IO) { deleteNoteUpdate(this@NoteEditorActivity, apiClient, sid) }
            Toast.makeText(this, "已移到回收站", Toast.LENGTH_SHORT).show()
        }
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun showHistory() {
        val versions = if (noteId > 0) dbHelper.getVersions(noteId) else emptyList()
        if (versions.isEmpty()) { Toast.makeText(this, "暂无历史版本", Toast.LENGTH_SHORT).show(); return }
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val labels = versions.map { "${fmt.format(Date(it.savedAt))}  ${it.title}" }.toTypedArray()
        AlertDialog.Builder(this).setTitle("历史版本")
            .setItems(labels) { _, which ->
                val v = dbHelper.restoreVersion(versions[which].id) ?: return@setItems
                etTitle.setText(v.title)
                showLocked(false, v.content)
                Toast.makeText(this, "已恢复该版本，保存后生效", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showReminderDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_reminder, null)
        val etReminder = view.findViewById<EditText>(R.id.etReminderContent)
        val dp = view.findViewById<DatePicker>(R.id.dpReminderDate)
        val tp = view.findViewById<TimePicker>(R.id.tpReminderTime)
        val sp = view.findViewById<Spinner>(R.id.spRepeatMode)
        tp.setIs24HourView(true)
        etReminder.setText(etTitle.text)
        AlertDialog.Builder(this).setTitle("设置提醒").setView(view)
            .setPositiveButton("确定") { _, _ ->
                val note = persist() ?: return@setPositiveButton
                val content = etReminder.text.toString().ifBlank { note.title }
                // Seconds and milliseconds are zeroed, so the time falls exactly on the chosen
                // minute.
                val ts = Calendar.getInstance().apply {
                    set(dp.year, dp.month, dp.dayOfMonth, tp.hour, tp.minute, 0)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                // The spinner index is clamped into REPEAT_MODES; for example, -1 with nothing
                // selected gives "none".
                val mode = REPEAT_MODES[sp.selectedItemPosition.coerceIn(0, REPEAT_MODES.size - 1)]
                val reminderId = dbHelper.insertReminder(noteId, content, ts, mode)
                // The reminder row id is reused as the alarm id after conversion to Int.
                AlarmHelper(this).setAlarm(reminderId.toInt(), ts, content, mode)
                Toast.makeText(this, "提醒已设置", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
