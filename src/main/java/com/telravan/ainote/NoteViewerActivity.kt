/*
 * Shows one stored note read-only. onCreate reads the note id from the intent and wires up the
 * views. Each onResume reloads that note from the NoteDbHelper singleton, then either closes the
 * screen or fills in the title, content, metadata line, tag chips and backlinks list. Wiki-style
 * [[title]] references in the content become tappable spans, and backlink rows are tappable too.
 * Both kinds of tap open another instance of this same activity with the target id. The toolbar
 * offers going up and opening the editor for the same id.
 */
package com.telravan.ainote

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NoteViewerActivity : AppCompatActivity() {
    private lateinit var dbHelper: NoteDbHelper
    private var noteId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_viewer)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        dbHelper = NoteDbHelper.getInstance(this)
        // A missing extra leaves 0, and that value is passed to getNoteById unchanged in onResume.
        noteId = intent.getLongExtra("note_id", 0L)
        // Without LinkMovementMethod the ClickableSpans from linkify would be drawn but would
        // never receive taps.
        findViewById<TextView>(R.id.tvViewerContent).movementMethod = LinkMovementMethod.getInstance()
    }

    // Loads on every resume, so returning from the editor shows the saved note.
    override fun onResume() {
        super.onResume()
        val note = dbHelper.getNoteById(noteId)
        // A note whose deletedAt is set is in the trash, so it is treated the same as a missing
        // note.
        if (note == null || note.deletedAt > 0) {
            Toast.makeText(this, "笔记不存在", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        showNote(note)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_viewer, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            // The editor gets the same id, and onResume reloads the note when the user comes back.
            R.id.action_edit -> startActivity(Intent(this, NoteEditorActivity::class.java).putExtra("note_id", noteId))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun showNote(note: Note) {
        supportActionBar?.title = note.title
        findViewById<TextView>(R.id.tvViewerTitle).text = note.title
        // Encrypted content is never linkified. A fixed placeholder is shown instead of the stored
        // text.
        findViewById<TextView>(R.id.tvViewerContent).text = if (note.encrypted) "🔒 内容已加密" else linkify(note.content)
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        findViewById<TextView>(R.id.tvViewerMeta).text =
            "分类: ${note.category} · 创建: ${fmt.format(Date(note.createdAt))} · 更新: ${fmt.format(Date(note.updatedAt))}"

        val chips = findViewById<ChipGroup>(R.id.chipViewerTags)
        // showNote runs on every resume, so old chips must be removed first or they would pile up.
        chips.removeAllViews()
        // Both the ASCII and the full-width comma separate tags. For example, "生活， 购物,,旅行" splits
        // into "生活", " 购物", "" and "旅行", and after trim and filter that gives three chips.
        note.tags.split(",", "，").map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            chips.addView(Chip(this).apply { text = it })
        }
        chips.visibility = if (chips.childCount == 0) View.GONE else View.VISIBLE

        // Backlinks are looked up by title. The note's own row is dropped so that a self-reference
        // does not list itself.
        val backlinks = dbHelper.getBacklinks(note.title).filter { it.id != note.id }
        val list = findViewById<LinearLayout>(R.id.backlinksList)
        list.removeAllViews()
        // The heading shows the count even though the whole section is hidden below when that
        // count is 0.
        findViewById<TextView>(R.id.tvBacklinksTitle).text = "反向链接 (${backlinks.size})"
        backlinks.forEach { b ->
            list.addView(TextView(this).apply {
                text = "← ${b.title}"
                setPadding(0, 12, 0, 12)
                setOnClickListener { openNote(b.id) }
            })
        }
        findViewById<View>(R.id.backlinksSection).visibility = if (backlinks.isEmpty()) View.GONE else View.VISIBLE
    }

    /** Makes each [[title]] a link to the note with that title. */
    private fun linkify(content: String): CharSequence {
        val span = SpannableString(content)
        // The lazy .+? makes "[[a]] and [[b]]" give two matches instead of one spanning "a]] and
        // [[b". It needs at least one character, so "[[]]" is not linked, and . does not match a
        // newline.
        Regex("\\[\\[(.+?)]]").findAll(content).forEach { m ->
            val title = m.groupValues[1]
            // The span covers the brackets as well. For "see [[周报]]" the match range is 4..9, so
            // the span runs from 4 to an exclusive end of 10.
            span.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The title is resolved at tap time, so a note created after this screen
                    // opened still resolves.
                    val target = dbHelper.getByTitle(title)
                    if (target != null) openNote(target.id)
                    else Toast.makeText(this@NoteViewerActivity, "未找到笔记: $title", Toast.LENGTH_SHORT).show()
                }
            }, m.range.first, m.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return span
    }

    /**
     * A new viewer is stacked on top, so Back returns to this note.
     */
    private fun openNote(id: Long) = startActivity(Intent(this, NoteViewerActivity::class.java).putExtra("note_id", id))
}
