/*
 * Shows the upcoming reminders in a list by merging future rows from the reminders table with
 * future entries that exist only in the ainote_alarms preferences, sorted by time. onCreate builds
 * the adapter from loadAlarms and routes each row tap to a delete confirmation. After a delete,
 * refreshList reloads the data, recomputes the countdown and toggles the empty label, so those
 * three stay in step. A countdown label and a ringtone button are added at runtime to the list's
 * parent layout. The ringtone picker is launched with request code 1001, and onActivityResult
 * either stores the chosen URI in preferences or clears it.
 */
package com.telravan.ainote

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar

/**
 * 提醒列表页面。
 * 展示所有未到期的提醒，支持查看下次提醒倒计时和删除提醒。
 */
class ReminderListActivity : AppCompatActivity() {

    private lateinit var adapter: ReminderAdapter
    private lateinit var alarmHelper: AlarmHelper
    /**
     * All three are assigned in onCreate, and alarmHelper and tvCountdown must both exist before
     * the first updateCountdown call.
     */
    private lateinit var tvCountdown: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reminder_list)

        alarmHelper = AlarmHelper(this)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbarReminderList)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.title = "我的提醒"

        // Toolbar 背景色跟随主题色（SharedPreferences "theme_color"）
        val themePref = getSharedPreferences("ainote_settings", MODE_PRIVATE)
        // The elvis fallback covers a null result, but Color.parseColor throws
        // IllegalArgumentException if the stored string is not a valid colour.
        val currentTheme = themePref.getString("theme_color", "#1A73E8") ?: "#1A73E8"
        toolbar.setBackgroundColor(Color.parseColor(currentTheme))

        // 倒计时标签
        tvCountdown = TextView(this).apply {
            textSize = 14f
            setTextColor(0xFF666666.toInt())
            gravity = android.view.Gravity.CENTER
            setPadding(0, 16, 0, 16)
        }
        (findViewById<RecyclerView>(R.id.recyclerReminders).parent as? ViewGroup)
            ?.addView(tvCountdown, 1)
        // Index 1 places the label right after the parent's first child. If the RecyclerView's
        // parent is not a ViewGroup, the label is never attached, although updateCountdown still
        // sets its text.
        updateCountdown()

        val recycler = findViewById<RecyclerView>(R.id.recyclerReminders)
        recycler.layoutManager = LinearLayoutManager(this)
        // Confirming cancels the scheduled alarm first, then deletes the row by the same id
        // widened to Long, and finally reloads the list, countdown and empty state together.
        adapter = ReminderAdapter(loadAlarms()) { alarmId ->
            AlertDialog.Builder(this)
                .setTitle("删除此提醒？")
                .setPositiveButton("删除") { _, _ ->
                    alarmHelper.cancelAlarm(alarmId)
                    val dbHelper = NoteDbHelper.getInstance(this)
                    dbHelper.deleteReminder(alarmId.toLong())
                    refreshList()
                    Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("取消", null)
                .show()
        }
        recycler.adapter = adapter
        
        // 空状态提示——列表为空时显示居中提示文字
        val tvEmpty = findViewById<TextView>(R.id.tvEmptyReminders)
        tvEmpty.text = "暂无提醒"
        
        // This is the same empty-state rule that refreshList applies after every reload.
        if (adapter.itemCount == 0) {
            tvEmpty.visibility = View.VISIBLE
        } else {
            tvEmpty.visibility = View.GONE
        }

        // 选择闹钟铃声按钮
        val ringtoneBtn = Button(this).apply {
            text = "🔔 选择闹钟铃声"
            textSize = 14f
            setPadding(16, 8, 16, 8)
            setOnClickListener { pickRingtone() }
        }
        (findViewById<RecyclerView>(R.id.recyclerReminders).parent as? ViewGroup)
            ?.addView(ringtoneBtn)
    }

    private fun updateCountdown() {
        val info = alarmHelper.getNextAlarmInfo()
        if (info == null) {
            tvCountdown.text = "📭 暂无提醒"
            return
        }
        // info.first is treated as an epoch time in milliseconds and info.second as the reminder
        // text.
        val diffMs = info.first - System.currentTimeMillis()
        // A time that is now or already past gets a fixed message instead of a negative countdown.
        if (diffMs <= 0) {
            tvCountdown.text = "⏰ 提醒即将响起"
            return
        }
        // Both values are truncated. For example, diffMs = 5,430,000 gives 1 hour and 30 minutes,
        // and the remaining 30 seconds are dropped.
        val hours = diffMs / 3600000
        val minutes = (diffMs % 3600000) / 60000
        // Empty content falls back to a generic word so the quoted slot is never blank.
        val contentHint = info.second.ifEmpty { "提醒" }
        tvCountdown.text = "⏰ 距下次提醒「$contentHint」还有 ${hours}小时${minutes}分钟"
    }

    private fun refreshList() {
        // The countdown is recomputed after the data reload so both reflect the delete that just
        // happened.
        adapter.updateData(loadAlarms())
        updateCountdown()
        // 更新空状态
        val tvEmpty = findViewById<TextView>(R.id.tvEmptyReminders)
        tvEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    private fun pickRingtone() {
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "选择闹钟铃声")
            // The current URI is passed only when one exists, so the picker can preselect it.
            val currentUri = AlarmHelper.getAlarmRingtoneUri(this@ReminderListActivity)
            if (currentUri != null) {
                putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentUri)
            }
        }
        // This request code must match the check in onActivityResult.
        startActivityForResult(intent, 1001)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes leave the stored ringtone untouched.
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            val uri = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            val prefs = getSharedPreferences("ainote_alarm_settings", MODE_PRIVATE)
            // A null picked URI removes the key instead of storing an empty value.
            if (uri != null) {
                prefs.edit().putString("alarm_ringtone_uri", uri.toString()).apply()
                Toast.makeText(this, "铃声已设置", Toast.LENGTH_SHORT).show()
            } else {
                prefs.edit().remove("alarm_ringtone_uri").apply()
                Toast.makeText(this, "已恢复默认铃声", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ---- Loading helpers ----
    private fun loadAlarms(): List<ReminderItem> {
        val dbHelper = NoteDbHelper.getInstance(this)
        val now = System.currentTimeMillis()
        val items = mutableListOf<ReminderItem>()
        val seenIds = mutableSetOf<Int>()

        val db = dbHelper.readableDatabase
        // Only reminders whose timestamp is after now are returned, already ordered by time.
        val cursor = db.query(
            "reminders",
            null,
            "timestamp > ?",
            arrayOf(now.toString()),
            null, null,
            "timestamp ASC"
        )
        while (cursor.moveToNext()) {
            // The id is read as a Long and narrowed to Int so it matches the Int ids used by the
            // adapter, cancelAlarm and the preference keys.
            val id = cursor.getLong(cursor.getColumnIndexOrThrow("id")).toInt()
            val content = cursor.getString(cursor.getColumnIndexOrThrow("content")) ?: ""
            val ts = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))
            val rm = cursor.getString(cursor.getColumnIndexOrThrow("repeat_mode")) ?: "none"
            // Any repeat mode not listed here, including the "none" default, is shown with the
            // one-time label.
            val rpLabel = when (rm) {
                "daily" -> "每天"
                "weekly" -> "每周"
                "monthly" -> "每月"
                "weekday" -> "工作日"
                else -> "一次"
            }
            items.add(ReminderItem(id, ts, content, rpLabel))
        }
        cursor.close()

        // 补充仅保存在 SharedPreferences 中、数据库里没有的提醒
        val sp = getSharedPreferences("ainote_alarms", MODE_PRIVATE)
        // Only keys of the form ts_<id> that hold a Long later than now are considered, and every
        // other key is skipped.
        for ((key, value) in sp.all) {
            if (key.startsWith("ts_") && value is Long && value > now) {
                // A suffix that is not a valid Int skips the entry instead of throwing.
                val id = key.removePrefix("ts_").toIntOrNull() ?: continue
                if (id in seenIds) continue
                // When an id exists in both sources, the database row wins and the preference
                // entry is ignored.
                if (items.none { it.id == id }) {
                    seenIds.add(id)
                    val content = sp.getString("content_$id", "") ?: ""
                    val rm = sp.getString("repeat_$id", "none") ?: "none"
                    val rpLabel = when (rm) {
                        "daily" -> "每天"
                        "weekly" -> "每周"
                        "monthly" -> "每月"
                        "weekday" -> "工作日"
                        else -> "一次"
                    }
                    items.add(ReminderItem(id, value, content, rpLabel))
                }
            }
        }
        // Re-sorting is needed because preference entries were appended after the already ordered
        // database rows.
        items.sortBy { it.timestamp }
        return items
    }

    // ---- Data ----
    data class ReminderItem(
        val id: Int,
        val timestamp: Long,
        val content: String,
        val repeat: String
    )

    // ---- RecyclerView Adapter ----
    class ReminderAdapter(
        private var items: List<ReminderItem>,
        private val onDelete: (Int) -> Unit
    ) : RecyclerView.Adapter<ReminderAdapter.VH>() {

        /**
         * The whole list is rebound because no per-item diff is computed.
         */
        fun updateData(newItems: List<ReminderItem>) { items = newItems; notifyDataSetChanged() }

        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)
            return VH(view)
        }
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            // The format has no year, so reminders on the same day and time in different years
            // look identical.
            val dateStr = java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.CHINA)
                .format(java.util.Date(item.timestamp))
            holder.text1.text = "⏰ $dateStr  (${item.repeat})"
            holder.text2.text = item.content.ifEmpty { "无内容" }
            // Tapping anywhere on the row triggers the delete callback with that row's id.
            holder.itemView.setOnClickListener { onDelete(item.id) }
        }
        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val text1: TextView = view.findViewById(android.R.id.text1)
            val text2: TextView = view.findViewById(android.R.id.text2)
        }
    }
}
