/*
 * Binds a list of notes into card rows for a RecyclerView and passes row actions back to the
 * caller through the constructor callbacks. updateData reorders its input so pinned notes come
 * first. Each bind reads shared adapter state: font sizes, the search query, the multi-select flag
 * and the selected ids. Every setter that changes that state calls notifyDataSetChanged so all
 * rows rebind. Taps and long presses either toggle selection in multi-select mode or reach the
 * callbacks, and a long press falls back to a popup menu when onLongPress is absent. Content
 * previews render [[title]] links that open the matching note in NoteEditorActivity, and each row
 * holder owns at most one MediaPlayer, released on replay, on completion or on recycle.
 */
package com.telravan.ainote

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * Only onDelete and onClick are required. The optional callbacks are called with ?.invoke, so a
 * null one makes its menu item do nothing. When onLongPress is given, it replaces the default
 * popup menu entirely.
 */
class NoteAdapter(
    private var notes: MutableList<Note> = mutableListOf(),
    private val onDelete: (Note) -> Unit,
    private val onClick: (Note) -> Unit,
    private val onToggleDone: ((Note) -> Unit)? = null,
    private val onEdit: ((Note) -> Unit)? = null,
    private val onChangeCategory: ((Note, String) -> Unit)? = null,
    private val onChangeColor: ((Note, String) -> Unit)? = null,
    private val onTogglePin: ((Note) -> Unit)? = null,
    private val onLongPress: ((Note) -> Unit)? = null,
    private val onArchive: ((Note) -> Unit)? = null
) : RecyclerView.Adapter<NoteAdapter.ViewHolder>() {

    /**
     * Display labels keyed by the category string stored on a note. The popup menu passes these
     * same seven keys to onChangeCategory, and a category missing here is shown as its raw key.
     */
    private val categoryLabels = mapOf(
        "inbox" to "收件箱", "todo" to "待办", "ideas" to "灵感",
        "daily" to "日常", "projects" to "项目", "tech" to "技术", "watch" to "关注"
    )
    /**
     * Colours for the side bar and the label background, keyed by category. An unknown category
     * falls back to "#9E9E9E".
     */
    private val categoryColors = mapOf(
        "inbox" to "#FF9800", "todo" to "#F44336", "ideas" to "#9C27B0",
        "daily" to "#795548", "projects" to "#2196F3", "tech" to "#009688", "watch" to "#607D8B"
    )
    /**
     * Backgrounds for the note's color field. Its keys match the strings the popup menu sends
     * through onChangeColor.
     */
    private val noteColors = mapOf(
        "color_red" to "#FFEBEE", "color_orange" to "#FFF3E0", "color_yellow" to "#FFFDE7",
        "color_green" to "#E8F5E9", "color_blue" to "#E3F2FD"
    )
    /**
     * Backgrounds for the noteColor field, which takes precedence over color whenever it is
     * non-empty.
     */
    private val noteBgColorMap = mapOf(
        "light_blue" to "#E3F2FD", "light_green" to "#E8F5E9", "light_yellow" to "#FFFDE7",
        "light_pink" to "#FCE4EC", "light_orange" to "#FFF3E0", "light_purple" to "#F3E5F5",
        "light_grey" to "#F5F5F5"
    )
    /**
     * Tag chip colours, picked by the tag's position and cycled.
     */
    private val tagColors = listOf("#E91E63", "#9C27B0", "#1A73E8", "#009688", "#FF9800", "#795548")

    /**
     * The short format is for notes updated within the last day, and the full format adds the
     * year. Both are built once with the device locale.
     */
    private val sdf = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())
    private val sdfFull = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
    /**
     * Sizes in sp, applied on every bind and changed only through setFontSizes.
     */
    private var titleSize = 15f
    private var contentSize = 13f

    // 多选
    var isMultiSelectMode = false
        private set
    /**
     * Selection is tracked by note id rather than position, so it survives the reordering done by
     * updateData. isMultiSelectMode changes only through enterMultiSelect and exitMultiSelect.
     */
    private val selectedIds = mutableSetOf<Long>()

    // 搜索高亮
    var searchQuery: String = ""
        set(value) { field = value; notifyDataSetChanged() }

    /**
     * Read-only view of the current backing list. updateData assigns a new list, so a reference
     * taken earlier keeps the old contents.
     */
    val notesList: List<Note> get() = notes

    fun setFontSizes(title: Float, content: Float) {
        titleSize = title; contentSize = content
        notifyDataSetChanged()
    }

    /**
     * Copies the input and then re-adds it so pinned notes come first, with each group keeping its
     * incoming order. For example, [A, B(pinned), C, D(pinned)] becomes [B, D, A, C]. The filters
     * run before clear because they build new lists.
     */
    fun updateData(newNotes: List<Note>) {
        notes = newNotes.toMutableList()
        val pinned = notes.filter { it.pinned }
        val unpinned = notes.filter { !it.pinned }
        notes.clear()
        notes.addAll(pinned)
        notes.addAll(unpinned)
        notifyDataSetChanged()
    }

    // ============ 多选功能 ============

    fun enterMultiSelect() {
        // Entering or leaving multi-select always clears the selection, so ids never carry over
        // between sessions.
        isMultiSelectMode = true
        selectedIds.clear()
        notifyDataSetChanged()
    }

    fun exitMultiSelect() {
        isMultiSelectMode = false
        selectedIds.clear()
        notifyDataSetChanged()
    }

    /**
     * Flips one id's membership, then rebinds every row so the checkboxes match.
     */
    fun toggleSelection(id: Long) {
        if (selectedIds.contains(id)) selectedIds.remove(id)
        else selectedIds.add(id)
        notifyDataSetChanged()
    }

    /**
     * Returns notes in display order. Selected ids that are no longer in the list are ignored.
     */
    fun getSelectedNotes(): List<Note> = notes.filter { it.id in selectedIds }

    fun selectAll() {
        selectedIds.clear()
        notes.forEach { selectedIds.add(it.id) }
        notifyDataSetChanged()
    }

    // ============ 搜索高亮 ============

    private fun highlightText(text: String): SpannableString {
        // Matches searchQuery case-insensitively and without overlap, because each search resumes
        // after the previous hit. For example, "aa" in "aaaa" marks 0–2 and 2–4. The searchQuery
        // setter rebinds all rows.
        val ss = SpannableString(text)
        if (searchQuery.isEmpty()) return ss

        val lowerText = text.lowercase()
        val lowerQuery = searchQuery.lowercase()
        var start = 0
        while (true) {
            val idx = lowerText.indexOf(lowerQuery, start)
            if (idx < 0) break
            ss.setSpan(
                BackgroundColorSpan(0x66FFFF00),
                idx, idx + searchQuery.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            start = idx + searchQuery.length
        }
        return ss
    }

    /**
     * Looks up the row's child views once per inflated item. mediaPlayer holds the player started
     * from this row, if any, so it can be stopped on replay or recycle.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkMultiSelect: CheckBox = view.findViewById(R.id.checkMultiSelect)
        val colorBar: View = view.findViewById(R.id.colorBar)
        val tvCategory: TextView = view.findViewById(R.id.tvCategory)
        val tvTime: TextView = view.findViewById(R.id.tvTime)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvContent: TextView = view.findViewById(R.id.tvContent)
        val btnDelete: ImageButton = view.findViewById(R.id.btnDelete)
        val ivPinned: ImageView = view.findViewById(R.id.ivPinned)
        val chipGroupTags: ChipGroup = view.findViewById(R.id.chipGroupTags)
        val ivAttachment: ImageView = view.findViewById(R.id.ivAttachment)
        val btnPlayAudio: ImageButton = view.findViewById(R.id.btnPlayAudio)
        var mediaPlayer: MediaPlayer? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_note, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each step below sets view state in both directions, because holders are reused and would
        // otherwise keep values left from a previously bound note.
        val note = notes[position]
        val ctx = holder.itemView.context

        // 多选 CheckBox
        holder.checkMultiSelect.visibility = if (isMultiSelectMode) View.VISIBLE else View.GONE
        // The checkbox only mirrors selection; taps are handled by the item view's click listener.
        holder.checkMultiSelect.isChecked = note.id in selectedIds

        // 卡片背景色
        val card = holder.itemView as com.google.android.material.card.MaterialCardView
        val bgColor = when {
            note.noteColor.isNotEmpty() -> noteBgColorMap[note.noteColor]
            note.color.isNotEmpty() -> noteColors[note.color]
            else -> null
        }
        if (bgColor != null) card.setCardBackgroundColor(android.graphics.Color.parseColor(bgColor))
        else card.setCardBackgroundColor(android.graphics.Color.WHITE)

        // 分类色条
        val catColor = categoryColors[note.category] ?: "#9E9E9E"
        holder.colorBar.setBackgroundColor(android.graphics.Color.parseColor(catColor))

        // 标题
        holder.tvTitle.textSize = titleSize
        // Done notes get a check-mark prefix, strike-through and 0.6 alpha. The else branch clears
        // the strike-through bit with a mask, so a row reused from a done note does not keep it.
        if (note.isDone) {
            val text = "✅ ${note.title}"
            holder.tvTitle.text = if (searchQuery.isNotEmpty()) highlightText(text) else text
            holder.tvTitle.paintFlags = holder.tvTitle.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
            holder.tvTitle.alpha = 0.6f
        } else {
            holder.tvTitle.text = if (searchQuery.isNotEmpty()) highlightText(note.title) else note.title
            holder.tvTitle.paintFlags = holder.tvTitle.paintFlags and android.graphics.Paint.STRIKE_THRU_TEXT_FLAG.inv()
            holder.tvTitle.alpha = 1.0f
        }

        // 分类标签
        val label = categoryLabels[note.category] ?: note.category
        holder.tvCategory.text = label
        holder.tvCategory.setBackgroundColor(android.graphics.Color.parseColor(catColor))

        // 时间
        val now = System.currentTimeMillis()
        // Computes age in ms from updatedAt. For example, a diff of 150_000 gives 150_000 / 60_000
        // = 2 minutes. Under 86_400_000 (one day) the time is shown without the year, and older
        // times include it. A future updatedAt gives a negative diff and lands in the first
        // branch.
        val diff = now - note.updatedAt
        holder.tvTime.text = when {
            diff < 60_000 -> "刚刚"
            diff < 3_600_000 -> "${diff / 60_000}分钟前"
            diff < 86_400_000 -> sdf.format(Date(note.updatedAt))
            else -> sdfFull.format(Date(note.updatedAt))
        }

        // 内容预览
        if (note.content.isNotEmpty() && note.content != note.title) {
            // The preview is hidden when content is empty or identical to the title. Encrypted
            // notes show a fixed placeholder instead of rendering content.
            holder.tvContent.textSize = contentSize
            if (note.encrypted) {
                holder.tvContent.text = "🔒 内容已加密"
            } else {
                holder.tvContent.text = renderContentWithLinks(note.content, ctx, note)
            }
            holder.tvContent.visibility = View.VISIBLE
            holder.tvContent.alpha = if (note.isDone) 0.5f else 1.0f
        } else {
            holder.tvContent.visibility = View.GONE
        }

        // 标签Chip组
        holder.chipGroupTags.removeAllViews()
        // Chips are rebuilt on each bind from comma-separated tags, with blank entries dropped.
        // The colour index is i % 6, so the seventh tag (i = 6) reuses the first colour. The
        // background prefixes "#22" as alpha to the same RGB, e.g. "#E91E63" becomes "#22E91E63".
        if (note.tags.isNotEmpty()) {
            holder.chipGroupTags.visibility = View.VISIBLE
            val tags = note.tags.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            tags.forEachIndexed { i, tag ->
                val chip = Chip(ctx).apply {
                    text = tag
                    textSize = 10f
                    isClickable = false
                    chipBackgroundColor = android.content.res.ColorStateList.valueOf(
                        android.graphics.Color.parseColor("#22" + tagColors[i % tagColors.size].removePrefix("#"))
                    )
                    setTextColor(android.graphics.Color.parseColor(tagColors[i % tagColors.size]))
                    chipMinHeight = 24f
                    chipStartPadding = 6f
                    chipEndPadding = 6f
                    textStartPadding = 0f
                    textEndPadding = 0f
                }
                holder.chipGroupTags.addView(chip)
            }
        } else {
            holder.chipGroupTags.visibility = View.GONE
        }

        // 附件缩略图
        if (note.attachmentPath.isNotEmpty()) {
            // Paths are joined by "|||", and only the first non-empty one is previewed. The first
            // decode reads only the bounds. The second decodes downsampled by
            // calculateInSampleSize toward 200x200. The view is shown whenever the file exists.
            val paths = note.attachmentPath.split("|||").filter { it.isNotEmpty() }
            val firstPath = paths.firstOrNull() ?: ""
            if (firstPath.isNotEmpty()) {
                val file = java.io.File(firstPath)
                if (file.exists()) {
                    try {
                        val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        android.graphics.BitmapFactory.decodeFile(firstPath, opts)
                        opts.inSampleSize = calculateInSampleSize(opts, 200, 200)
                        opts.inJustDecodeBounds = false
                        val bmp = android.graphics.BitmapFactory.decodeFile(firstPath, opts)
                        holder.ivAttachment.setImageBitmap(bmp)
                    } catch (_: Exception) {}
                    holder.ivAttachment.visibility = View.VISIBLE
                } else holder.ivAttachment.visibility = View.GONE
            } else holder.ivAttachment.visibility = View.GONE
        } else holder.ivAttachment.visibility = View.GONE

        // 语音播放按钮
        if (note.audioPath.isNotEmpty()) {
            // The button appears only if the audio file exists at bind time. Each click first
            // releases the holder's previous player, so a row plays at most one clip.
            // MediaPlayer.create returns null on failure, so nothing plays then, and thrown
            // exceptions show a toast.
            val audioFile = java.io.File(note.audioPath)
            if (audioFile.exists()) {
                holder.btnPlayAudio.visibility = View.VISIBLE
                holder.btnPlayAudio.setOnClickListener {
                    try {
                        holder.mediaPlayer?.let { mp -> if (mp.isPlaying) mp.stop(); mp.release() }
                        val mp = android.media.MediaPlayer.create(ctx, android.net.Uri.fromFile(audioFile))
                        if (mp != null) { holder.mediaPlayer = mp; mp.start(); mp.setOnCompletionListener { it.release(); holder.mediaPlayer = null } }
                    } catch (_: Exception) { android.widget.Toast.makeText(ctx, "播放失败", Toast.LENGTH_SHORT).show() }
                }
            } else holder.btnPlayAudio.visibility = View.GONE
        } else holder.btnPlayAudio.visibility = View.GONE

        // 置顶标识
        holder.ivPinned.visibility = if (note.pinned) View.VISIBLE else View.GONE

        // Listeners capture the note from this bind and are reassigned on every bind, so reused
        // rows act on their current note.
        holder.btnDelete.setOnClickListener { onDelete(note) }
        holder.itemView.setOnClickListener {
            if (isMultiSelectMode) toggleSelection(note.id)
            else onClick(note)
        }
        // In multi-select mode a long press toggles selection like a tap. Returning true consumes
        // the long press, so no click follows it.
        holder.itemView.setOnLongClickListener {
            if (isMultiSelectMode) {
                toggleSelection(note.id)
            } else {
                if (onLongPress != null) {
                    onLongPress.invoke(note)
                } else {
                    // 默认菜单
                    val popup = PopupMenu(ctx, it)
                    popup.menuInflater.inflate(R.menu.menu_note, popup.menu)
                    // Each menu id maps to a fixed category or colour key that matches the maps
                    // above. color_none passes an empty string, which leaves the background to
                    // noteColor or white. Unhandled ids return false, and handled ones return
                    // true.
                    popup.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.action_toggle_done -> onToggleDone?.invoke(note)
                            R.id.action_edit -> onEdit?.invoke(note)
                            R.id.action_share -> {
                                val intent = android.content.Intent().apply {
                                    action = android.content.Intent.ACTION_SEND
                                    putExtra(android.content.Intent.EXTRA_TEXT, "${note.title}\n${note.content}")
                                    type = "text/plain"
                                }
                                ctx.startActivity(android.content.Intent.createChooser(intent, "分享"))
                            }
                            R.id.action_copy -> {
                                val cm = ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                                cm.setPrimaryClip(android.content.ClipData.newPlainText("Note", "${note.title}\n${note.content}"))
                                Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show()
                            }
                            R.id.action_pin -> onTogglePin?.invoke(note)
                            R.id.action_delete -> onDelete(note)
                            R.id.action_archive -> onArchive?.invoke(note)
                            R.id.cat_inbox -> onChangeCategory?.invoke(note, "inbox")
                            R.id.cat_todo -> onChangeCategory?.invoke(note, "todo")
                            R.id.cat_ideas -> onChangeCategory?.invoke(note, "ideas")
                            R.id.cat_daily -> onChangeCategory?.invoke(note, "daily")
                            R.id.cat_projects -> onChangeCategory?.invoke(note, "projects")
                            R.id.cat_tech -> onChangeCategory?.invoke(note, "tech")
                            R.id.cat_watch -> onChangeCategory?.invoke(note, "watch")
                            R.id.color_red -> onChangeColor?.invoke(note, "color_red")
                            R.id.color_orange -> onChangeColor?.invoke(note, "color_orange")
                            R.id.color_yellow -> onChangeColor?.invoke(note, "color_yellow")
                            R.id.color_green -> onChangeColor?.invoke(note, "color_green")
                            R.id.color_blue -> onChangeColor?.invoke(note, "color_blue")
                            R.id.color_none -> onChangeColor?.invoke(note, "")
                            else -> return@setOnMenuItemClickListener false
                        }
                        true
                    }
                    popup.show()
                }
            }
            true
        }
    }

    /** 渲染内容中的 [[双向链接]] */
    private fun renderContentWithLinks(content: String, ctx: Context, note: Note): SpannableString {
        // 过滤图片和链接的Markdown标记
        val cleanContent = content
            .replace(Regex("!?\\[[^\\]]*\\]\\([^)]+\\)"), "")  // 移除 ![图片] 或 [图片] (...)
            .trim()
            .take(500)  // 截断过长内容
        
        // Markdown image and link syntax is stripped and the text is capped at 500 characters
        // before spans are placed, so all offsets index cleanContent. A [[link]] cut by the cap
        // does not match. [[Title]] survives the strip because the regex needs "(" right after
        // "]".
        val ss = SpannableString(cleanContent)
        val linkPattern = Pattern.compile("\\[\\[([^\\]]+)\\]\\]")
        val matcher = linkPattern.matcher(cleanContent)
        // Each [[title]] becomes a span that includes its brackets. On click it looks the note up
        // through NoteDbHelper.getByTitle and opens NoteEditorActivity with the "note_id" extra,
        // or shows a toast if nothing is found. The span is drawn in "#1A73E8" with an underline.
        while (matcher.find()) {
            val title = matcher.group(1)!!
            val start = matcher.start()
            val end = matcher.end()
            ss.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val dbHelper = NoteDbHelper.getInstance(ctx)
                    val target = dbHelper.getByTitle(title)
                    if (target != null) {
                        val intent = Intent(ctx, NoteEditorActivity::class.java)
                        intent.putExtra("note_id", target.id)
                        ctx.startActivity(intent)
                    } else {
                        Toast.makeText(ctx, "未找到笔记: $title", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#1A73E8")
                    ds.isUnderlineText = true
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // 搜索高亮
        if (searchQuery.isNotEmpty()) {
            // Repeats the highlightText matching on the cleaned text, so offsets line up with the
            // link spans. A highlight may overlap a link span.
            val lowerText = cleanContent.lowercase()
            val lowerQuery = searchQuery.lowercase()
            var s = 0
            while (true) {
                val idx = lowerText.indexOf(lowerQuery, s)
                if (idx < 0) break
                ss.setSpan(BackgroundColorSpan(0x66FFFF00), idx, idx + searchQuery.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                s = idx + searchQuery.length
            }
        }
        return ss
    }

    override fun getItemCount() = notes.size

    /**
     * Stops and frees a row's player when the row is recycled. Exceptions are swallowed so
     * recycling continues.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        holder.mediaPlayer?.let { try { if (it.isPlaying) it.stop(); it.release() } catch (_: Exception) {}; holder.mediaPlayer = null }
    }

    /**
     * Doubles the factor while both half-dimensions divided by it stay at least the requested
     * size. For example, 1600x1200 with a 200x200 request has halves 800 and 600. The factor goes
     * 1→2→4, then stops because 600 / 4 = 150 < 200, so the image decodes at about 400x300. An
     * image already within bounds keeps a factor of 1.
     */
    private fun calculateInSampleSize(options: android.graphics.BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) { inSampleSize *= 2 }
        }
        return inSampleSize
    }
}
