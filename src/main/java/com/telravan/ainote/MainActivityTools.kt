/*
 * Wires the main screen's tools: export and import, statistics, settings, the AI chat panel,
 * crash-log upload and the update check. setupTools binds the buttons and the pull-to-refresh
 * listener; it uses the views, adapter and apiClient, so it must run after they exist.
 * runWhenUnlocked gates note loading behind biometric auth when app_lock is set. Settings live in
 * the ainote_settings preferences. The settings dialog builds its controls in code and hands them
 * to MainActivityOnClickListener, which ends in applySettingsChoice; that writes every value back
 * and then either recreates the activity or reloads notes. Import results arrive through
 * handleToolResult, which routes every other request code to handleMediaResult.
 */
package com.telravan.ainote

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Request code of the import picker; handleToolResult uses it to tell import results from media
 * results.
 */
private const val REQ_IMPORT = 3003
/**
 * Indexed by the stored theme setting. Its order must match themeNames and themeColors in
 * showSettingsDialog, which share the same index.
 */
private val THEMES get() = intArrayOf(R.style.Theme_AiNote, R.style.Theme_AiNote_Dark, R.style.Theme_AiNote_Paper,
    R.style.Theme_AiNote_Minimal, R.style.Theme_AiNote_Vintage)

internal fun MainActivity.settings(): SharedPreferences = getSharedPreferences("ainote_settings", Context.MODE_PRIVATE)

/** 设置里的自定义分类 [{"key","name"}],以 CustomCategoriesListType 读出 */
internal fun MainActivity.customCategories(): List<HashMap<String, String>> = runCatching {
    // A missing key reads as an empty JSON array. Malformed JSON or a JSON null gives an empty
    // list through runCatching and orEmpty, so it never throws.
    Gson().fromJson<List<HashMap<String, String>>>(settings().getString("custom_categories", "[]"), CustomCategoriesListType().type)
}.getOrNull().orEmpty()

/** 保存的 AI 服务密钥(设置里填写),OCR 与 AI 对话共用 */
val MainActivity.OCR_API_KEY: String get() = settings().getString("ai_api_key", "") ?: ""

/**
 * The stored index is clamped to 0..4, so an out-of-range value falls back to the first or last
 * theme instead of throwing. setTheme only affects views inflated after this call.
 */
fun MainActivity.applySavedTheme() = setTheme(THEMES[settings().getInt("theme", 0).coerceIn(0, 4)])

fun MainActivity.setupTools() {
    // Local helper that attaches a click listener by view id. Each id must exist in the layout, or
    // the null view throws.
    fun on(id: Int, f: (View) -> Unit) = findViewById<View>(id).setOnClickListener(f)
    val card = findViewById<View>(R.id.cardAiPanel)
    val content = findViewById<View>(R.id.aiPanelContent)
    on(R.id.btnExport) { showExportDialog() }
    on(R.id.btnStats) { showStats() }
    on(R.id.btnSettings) { showSettingsDialog() }
    on(R.id.fabAi) { card.visibility = View.VISIBLE }
    on(R.id.btnHideAi) { card.visibility = View.GONE }
    // Toggles only the panel body and leaves the card itself visible.
    on(R.id.btnMinimizeAi) { content.visibility = if (content.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
    on(R.id.btnClear) { findViewById<TextView>(R.id.tvAiReply).text = ""; findViewById<EditText>(R.id.etInput).setText("") }
    on(R.id.btnSend) { sendAiMessage() }
    // Hands the same helper over so media buttons are bound the same way.
    setupMediaTools(::on)
    // When logged out, a pull only reloads local notes and stops the spinner through
    // reloadAndStopRefresh.
    swipeRefresh?.setOnRefreshListener { if (apiClient.isLoggedIn()) syncNow() else reloadAndStopRefresh(this) }
    applyFontSize()
    // 上次崩溃留下的日志:后台上传后删除
    val crash = File(getExternalFilesDir(null), "crash.log")
    // The log is read and uploaded on the IO dispatcher and deleted once uploadLogs returns.
    if (crash.exists()) lifecycleScope.launch(Dispatchers.IO) { uploadLogs(crash.readText(), apiClient); crash.delete() }
    checkForUpdate()
}

/** 开启应用锁时先做生物识别,通过后才加载笔记(登录后顺带同步) */
fun MainActivity.runWhenUnlocked(block: () -> Unit) {
    // Runs the block first, then starts a sync if logged in; used both with no lock and after a
    // successful unlock.
    val go = { block(); if (apiClient.isLoggedIn()) syncNow() }
    // With app_lock off, go runs at once and no prompt is shown.
    if (!settings().getBoolean("app_lock", false)) return go()
    // Callbacks arrive on the main executor; go is handed to BiometricAuthCallback.
    BiometricPrompt(this, ContextCompat.getMainExecutor(this), BiometricAuthCallback(go, this)).authenticate(
        BiometricPrompt.PromptInfo.Builder().setTitle("AI笔记已锁定").setSubtitle("验证身份后查看笔记")
            .setNegativeButtonText("取消").build())
}

fun MainActivity.handleToolResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Other request codes are delegated, so one result entry point serves both import and media.
    if (requestCode != REQ_IMPORT) return handleMediaResult(requestCode, resultCode, data)
    val uri = data?.data
    // A cancelled pick or missing uri still returns true: the request was this one's, only with
    // nothing to import.
    if (resultCode != Activity.RESULT_OK || uri == null) return true
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            // Reads the whole document as text; a null stream throws and ends in the failure
            // toast.
            val text = contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
            // Takes the display name from the provider, then the uri's last path segment, then a
            // fixed default.
            val name = runCatching { contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } }.getOrNull() ?: uri.lastPathSegment ?: "导入"
            val title = text.lineSequence().firstOrNull { it.startsWith("# ") }?.removePrefix("# ")?.trim()
                ?: name.substringAfterLast('/').substringBeforeLast('.')
            importNote(title, text, this@handleToolResult)
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { Toast.makeText(this@handleToolResult, "导入失败:${e.message}", Toast.LENGTH_SHORT).show() }
        }
    }
    return true
}

private fun MainActivity.showExportDialog() {
    AlertDialog.Builder(this).setTitle("导出 / 导入")
        .setItems(arrayOf("全部导出为 ZIP", "全部导出为文本", "导出单条笔记", "导入 Markdown 文件")) { _, i ->
            try {
                // Loaded before the when for every choice, including import, which does not use
                // it; an error in any branch goes to showExportError.
                val all = dbHelper.getAll()
                when (i) {
                    0 -> exportAllNotesShare(all)
                    1 -> shareNotesText(all, all.joinToString("\n\n", transform = ExportNotesTextFormatter))
                    2 -> showNotePicker(all)
                    else -> startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("text/*").putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("text/markdown", "text/plain")), REQ_IMPORT)
                }
            } catch (e: Exception) { showExportError(e) }
        }.show()
}

fun MainActivity.exportSingleNote(note: Note) = shareNotesText(listOf(note), ExportNotesTextFormatter(note))

private fun MainActivity.showStats() {
    val sb = StringBuilder()
    dbHelper.countByCategory().forEach { (cat, n) -> sb.append("$cat: $n\n") }
    sb.append("\n全部: ${dbHelper.countAll()}\n回收站: ${dbHelper.countTrash()}\n归档: ${dbHelper.countArchived()}")
    showStatsDialog(this, sb)
}

/**
 * Setting 0 picks the small pair and 2 the large pair; any other value, including the default 1,
 * uses 15f/13f.
 */
private fun MainActivity.applyFontSize() = when (settings().getInt("font_size", 1)) {
    0 -> adapter.setFontSizes(13f, 11f)
    2 -> adapter.setFontSizes(18f, 15f)
    else -> adapter.setFontSizes(15f, 13f)
}

// ===== 设置 =====

fun MainActivity.showSettingsDialog() {
    val sp = settings()
    // These names, the colors below and THEMES share indices; the chosen index also picks the
    // color that is saved as theme_color.
    val themeNames = arrayOf("默认", "深色", "纸张", "极简", "复古")
    val themeColors = intArrayOf(0xFF1A73E8.toInt(), 0xFF212121.toInt(), 0xFF8D6E63.toInt(), 0xFF607D8B.toInt(), 0xFF795548.toInt())
    val sizeNames = arrayOf("小", "中", "大")
    val swipeNames = arrayOf("无", "置顶", "完成", "归档")
    // Only these day counts can be chosen. A stored trash_days value not in this list gives an
    // initial index of -1.
    val trashDays = intArrayOf(7, 30, 90)
    val customs = customCategories()
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 16) }
    // Adds an optional bold label and then the view to box, and returns the view so callers keep
    // typed references.
    fun <T : View> add(label: String?, v: T): T {
        label?.let { box.addView(TextView(this).apply { text = it; setTypeface(null, Typeface.BOLD); setPadding(0, 16, 0, 0) }) }
        box.addView(v); return v
    }
    val gTheme = add("主题", RadioGroupHelper.create(this, themeNames, sp.getInt("theme", 0)))
    val gSize = add("字体大小", RadioGroupHelper.create(this, sizeNames, sp.getInt("font_size", 1)))
    val gSwipe = add("右滑操作", RadioGroupHelper.create(this, swipeNames, sp.getInt("swipe_action", 0)))
    val gTrash = add("回收站保留", RadioGroupHelper.create(this, trashDays.map { "${it}天" }.toTypedArray(), trashDays.indexOf(sp.getInt("trash_days", 30))))
    val gSort = add("排序", RadioGroupHelper.create(this, sortNames, sp.getInt("sort_mode", 0)))
    val swLock = add(null, Switch(this).apply { text = "应用锁(生物识别)"; isChecked = sp.getBoolean("app_lock", false) })
    // Not backed by a stored setting: it always starts off and, on save, only triggers a one-time
    // cloud fetch.
    val swCloud = add(null, Switch(this).apply { text = "查看云端笔记" })
    // No reference is kept; applySettingsChoice finds this field again by its tag. It shows the
    // current category names separated by commas.
    add("自定义分类(逗号分隔)", EditText(this).apply { tag = "custom_categories"; setText(customs.joinToString(", ") { it["name"] ?: "" }) })
    add("AI 密钥", EditText(this).apply { tag = "ai_api_key"; hint = getString(R.string.api_key_hint); setText(sp.getString("ai_api_key", "")) })
    // sp is passed twice, as the old-settings snapshot and as the write target. This works because
    // applySettingsChoice reads the old values before it writes.
    AlertDialog.Builder(this).setTitle("设置").setView(ScrollView(this).apply { addView(box) })
        .setPositiveButton("保存", MainActivityOnClickListener(themeNames, gTheme, sp, sp, this, customs, themeColors,
            sizeNames, gSize, swLock, swCloud, swipeNames, gSwipe, trashDays, gTrash, sortNames, gSort))
        .setNegativeButton("取消", null).show()
}

/**
 * MainActivity.handleDialogClick → 保存并应用设置. customCategories: 已有自定义分类(保留其 key);
 * oldSettings: 打开对话框时的设置(判断主题/分类是否改变), settings: 写入目标.
 */
fun applySettingsChoice(
    themeNames: Array<String>, themeGroup: RadioGroup, oldSettings: SharedPreferences, settings: SharedPreferences,
    activity: MainActivity, customCategories: List<*>, themeColors: IntArray, sizeNames: Array<String>, sizeGroup: RadioGroup,
    lockSwitch: Switch, cloudSwitch: Switch, swipeNames: Array<String>, swipeGroup: RadioGroup, trashDays: IntArray,
    trashGroup: RadioGroup, sortNames: Array<String>, sortGroup: RadioGroup, dialog: DialogInterface, which: Int
) {
    // Only the positive button saves.
    if (which != DialogInterface.BUTTON_POSITIVE) return
    val sel = { g: RadioGroup -> RadioGroupHelper.getSelected(g) }
    // The theme group's parent is the box built in showSettingsDialog, which holds the tagged
    // EditTexts.
    val root = themeGroup.parent as View
    val old = customCategories.filterIsInstance<Map<*, *>>()
    // Splits on both ASCII and full-width commas, trims, and drops empty entries. Each name reuses
    // the key of an existing category with the same name; otherwise the name becomes the key.
    // Example: old [{key=w1, name=Work}] and input "Work, Home" give [{key=w1, name=Work},
    // {key=Home, name=Home}].
    val cats = root.findViewWithTag<EditText>("custom_categories").text.split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }
        .map { n -> hashMapOf("key" to (old.firstOrNull { it["name"] == n }?.get("key")?.toString() ?: n), "name" to n) }
    val theme = sel(themeGroup)
    // 主题或分类标签页变了就重建界面
    val rebuild = oldSettings.getInt("theme", 0) != theme || oldSettings.getString("custom_categories", "[]") != Gson().toJson(cats)
    // rebuild was computed from the values before this write. theme_color stores the theme color
    // as #RRGGBB with alpha masked off, e.g. 0xFF212121 becomes #212121, and trash_days stores the
    // day count, not the index.
    settings.edit().putInt("theme", theme).putString("theme_color", String.format("#%06X", themeColors[theme] and 0xFFFFFF))
        .putInt("font_size", sel(sizeGroup)).putInt("swipe_action", sel(swipeGroup)).putInt("trash_days", trashDays[sel(trashGroup)])
        .putInt("sort_mode", sel(sortGroup)).putBoolean("app_lock", lockSwitch.isChecked)
        .putString("custom_categories", Gson().toJson(cats))
        .putString("ai_api_key", root.findViewWithTag<EditText>("ai_api_key").text.toString().trim()).apply()
    Toast.makeText(activity, "已保存: ${themeNames[theme]} / 字体${sizeNames[sel(sizeGroup)]} / 右滑${swipeNames[sel(swipeGroup)]} / ${sortNames[sel(sortGroup)]}",
        Toast.LENGTH_SHORT).show()
    // The cloud fetch runs on IO regardless of whether the activity is rebuilt below.
    if (cloudSwitch.isChecked) activity.lifecycleScope.launch(Dispatchers.IO) { loadSettingsNotes(activity, activity) }
    // A theme or category change needs a recreate; otherwise font size and the note list are
    // refreshed in place.
    if (rebuild) { dialog.dismiss(); activity.recreate() } else { activity.applyFontSize(); activity.loadNotes() }
}

/** loadSettingsNotes 拉到的云端笔记列表 */
fun settingsNotesOnMain(notes: List<Note>, ctx: MainActivity, activity: MainActivity) {
    // Called after a background fetch, when the activity may already be gone, and showing a dialog
    // then would fail.
    if (activity.isFinishing || activity.isDestroyed) return
    val b = AlertDialog.Builder(ctx).setTitle("云端笔记 (${notes.size})").setPositiveButton("关闭", null)
    if (notes.isEmpty()) b.setMessage("暂无云端笔记") else b.setView(RecyclerView(ctx).apply {
        // Both listener slots get NoteSelectIgnored, so the list is only for viewing.
        layoutManager = LinearLayoutManager(ctx); adapter = NoteAdapter(notes.toMutableList(), NoteSelectIgnored, NoteSelectIgnored) })
    b.show()
}

// ===== AI 对话 =====

fun MainActivity.showAiReply(reply: String) {
    // Forces both the card and its body visible, so a reply shows even if the panel was hidden or
    // minimized.
    findViewById<View>(R.id.cardAiPanel).visibility = View.VISIBLE
    findViewById<View>(R.id.aiPanelContent).visibility = View.VISIBLE
    findViewById<TextView>(R.id.tvAiReply).text = reply
}

private fun MainActivity.sendAiMessage() {
    val input = findViewById<EditText>(R.id.etInput)
    val text = input.text.toString().trim()
    // isSending blocks a second send while one is running. The error path below clears it; the
    // success path hands over to finishSend.
    if (text.isEmpty() || isSending) return
    isSending = true
    showAiReply("思考中...")
    val key = OCR_API_KEY
    lifecycleScope.launch(Dispatchers.IO) {
        try {
            // Every stored memory goes into the system prompt as a "key: value" line.
            val memory = MemoryDbHelper(this@sendAiMessage).getAll().joinToString("\n") { "${it.key}: ${it.value}" }
            val body = Gson().toJson(mapOf("model" to "MiniMax-M2.7", "messages" to listOf(
                mapOf("role" to "system", "content" to "你是AI笔记助手。关于用户的记忆:\n$memory"),
                mapOf("role" to "user", "content" to text))))
            // Builds a new client per request with a 90 second read timeout. execute blocks, so
            // this must stay on the IO dispatcher.
            val resp = OkHttpClient.Builder().readTimeout(90, TimeUnit.SECONDS).build().newCall(Request.Builder()
                .url("$AI_BASE_URL/v1/text/chatcompletion_v2").addHeader("Authorization", "Bearer $key")
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()).execute()
            // A reply of any unexpected shape (no choices, an empty list, non-string content)
            // throws a cast or index exception and lands in the catch.
            val obj = Gson().fromJson(resp.body!!.string(), Map::class.java)
            val reply = (((obj["choices"] as List<*>)[0] as Map<*, *>)["message"] as Map<*, *>)["content"] as String
            withContext(Dispatchers.Main) { input.setText(""); finishSend(reply) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { findViewById<TextView>(R.id.tvAiReply).text = "失败:${e.message}"; isSending = false }
        }
    }
}

// ===== 更新 =====

private fun MainActivity.checkForUpdate() = lifecycleScope.launch(Dispatchers.IO) {
    try {
        // Any failure (network, JSON, a missing field) is swallowed by the empty catch below, so
        // no error is shown.
        val resp = OkHttpClient().newCall(Request.Builder().url("${ApiClient.BASE_URL}/api/version").build()).execute()
        val o = org.json.JSONObject(resp.body!!.string())
        val own = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        // Only a version_code strictly higher than the installed one opens the dialog.
        if (o.getLong("version_code") > own) withContext(Dispatchers.Main) {
            showUpdateDialog(o.getString("version_name"), o.optString("changelog"), o.optBoolean("force_update"),
                this@checkForUpdate, o.getString("download_url"))
        }
    } catch (_: Exception) {}
}

/**
 * Thin wrappers that run the install task and the download-error toasts with this activity.
 */
fun MainActivity.installDownloadedApk(file: File) = InstallDownloadedApkTask(this, file).run()
fun MainActivity.onDownloadTimeout() = DownloadTimeoutToast(this).run()
fun MainActivity.onConnectFailed() = DownloadUnreachableToast(this).run()
fun MainActivity.onFileNotFound() = UpdateFileMissingToast(this).run()
fun MainActivity.onDownloadError(e: Exception) = DownloadFailedToast(this, e).run()
