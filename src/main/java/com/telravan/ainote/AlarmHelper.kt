/*
 * Schedules, stores and fires note reminders. AlarmHelper writes each reminder's time, text and
 * repeat mode into the ainote_alarms preferences under id-suffixed keys, then registers a
 * broadcast PendingIntent whose request code is that same id. AlarmReceiver later reads the keys
 * back by id, posts a notification and plays the ringtone. It then either reschedules through
 * nextTime and setAlarm or removes the entry with cancelAlarm. Because the id is the request code,
 * calling setAlarm again with the same id replaces the earlier alarm instead of adding a second
 * one.
 */
package com.telravan.ainote

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import java.util.Calendar

/**
 * 提醒闹钟：每条提醒存于 "ainote_alarms"（ts_<id>、content_<id>、repeat_<id>），
 * 到点由 AlarmManager 广播给 AlarmReceiver。
 */
class AlarmHelper(context: Context) {

    /**
     * The application context is kept, so the helper never holds on to an Activity passed in by a
     * caller.
     */
    private val context = context.applicationContext
    private val prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun setAlarm(id: Int, timeMillis: Long, content: String, repeatMode: String) {
        // The preferences are written before the alarm is scheduled, so the receiver can find the
        // content and repeat mode by id when the alarm fires.
        prefs.edit().putLong("ts_$id", timeMillis).putString("content_$id", content)
            .putString("repeat_$id", repeatMode).apply()
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pendingIntent(context, id)
        // 没有精确闹钟权限时退回普通闹钟
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, pi)
        } else {
            // This inexact set may be deferred by the system, so the reminder can fire later than
            // timeMillis.
            am.set(AlarmManager.RTC_WAKEUP, timeMillis, pi)
        }
    }

    /**
     * The PendingIntent is rebuilt with the same request code and target, so AlarmManager matches
     * and cancels the one from setAlarm. The stored keys are then dropped so nextAlarm no longer
     * sees this reminder.
     */
    fun cancelAlarm(id: Int) {
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent(context, id))
        prefs.edit().remove("ts_$id").remove("content_$id").remove("repeat_$id").apply()
    }

    /** 最近一条未到期的提醒（时间, 内容），没有则为 null */
    fun getNextAlarmInfo(): Pair<Long, String>? = nextAlarm(prefs.all, System.currentTimeMillis())

    companion object {
        const val PREFS = "ainote_alarms"
        const val EXTRA_ALARM_ID = "alarm_id"
        const val CHANNEL_ID = "ainote_reminder"

        fun getAlarmRingtoneUri(context: Context): Uri? =
            context.getSharedPreferences("ainote_alarm_settings", Context.MODE_PRIVATE)
                .getString("alarm_ringtone_uri", null)?.let { Uri.parse(it) }
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)

        // The request code is the reminder id, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extra when an id is reused.
        internal fun pendingIntent(context: Context, id: Int): PendingIntent = PendingIntent.getBroadcast(
            context, id, Intent(context, AlarmReceiver::class.java).putExtra(EXTRA_ALARM_ID, id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        /** 从存储的条目中选出晚于 now 的最早一条 */
        fun nextAlarm(entries: Map<String, *>, now: Long): Pair<Long, String>? = entries
            .filter { (k, v) -> k.startsWith("ts_") && v is Long && v > now }
            .minByOrNull { it.value as Long }
            ?.let { (k, v) -> Pair(v as Long, entries["content_" + k.removePrefix("ts_")] as? String ?: "") }

        /** 重复提醒的下一次时间；"none" 或未知模式返回 null */
        fun nextTime(time: Long, repeatMode: String): Long? {
            // Only date fields change, so the time of day is kept across every mode.
            val cal = Calendar.getInstance().apply { timeInMillis = time }
            when (repeatMode) {
                "daily" -> cal.add(Calendar.DAY_OF_MONTH, 1)
                "weekly" -> cal.add(Calendar.WEEK_OF_YEAR, 1)
                // 保持日期不变：跳过没有这一天的月份（如 31 日）
                "monthly" -> {
                    val day = cal.get(Calendar.DAY_OF_MONTH)
                    // Example: from Jan 31 the day is reset to 1 and a month added, giving Feb 1.
                    // February's maximum is 28 or 29, which is below 31, so the loop runs again to
                    // Mar 1, then sets Mar 31.
                    do { cal.set(Calendar.DAY_OF_MONTH, 1); cal.add(Calendar.MONTH, 1) }
                    while (cal.getActualMaximum(Calendar.DAY_OF_MONTH) < day)
                    cal.set(Calendar.DAY_OF_MONTH, day)
                }
                "weekday" -> do cal.add(Calendar.DAY_OF_MONTH, 1)
                    // This always advances at least one day, then keeps going past Saturday and
                    // Sunday, so Friday becomes Monday.
                    while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                else -> return null
            }
            return cal.timeInMillis
        }
    }
}

/** 闹钟到点：发通知、响铃，重复提醒排下一次，一次性提醒删除 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra gives -1, for which no keys are stored, so the content is empty and the
        // repeat mode is none.
        val id = intent.getIntExtra(AlarmHelper.EXTRA_ALARM_ID, -1)
        val prefs = context.getSharedPreferences(AlarmHelper.PREFS, Context.MODE_PRIVATE)
        val content = prefs.getString("content_$id", null) ?: ""
        val repeat = prefs.getString("repeat_$id", "none") ?: "none"

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when it is absent, on the first fire.
        if (nm.getNotificationChannel(AlarmHelper.CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(AlarmHelper.CHANNEL_ID, "笔记提醒", NotificationManager.IMPORTANCE_HIGH))
        }
        val notification = NotificationCompat.Builder(context, AlarmHelper.CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("⏰ 笔记提醒")
            .setContentText(content.ifEmpty { "提醒" })
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // The notification id equals the reminder id, so a later fire of the same reminder
        // replaces its notification.
        nm.notify(id, notification)

        // Ringtone failures are caught and printed so they cannot stop the rescheduling below.
        try {
            AlarmHelper.getAlarmRingtoneUri(context)?.let { RingtoneManager.getRingtone(context, it)?.play() }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 错过的重复时间一并跳过，只排将来的一次
        val now = System.currentTimeMillis()
        // A missing ts_ falls back to now. Example: a daily 8:00 reminder received three days late
        // steps forward one day at a time until it is past now, so only one future alarm is set.
        var next = AlarmHelper.nextTime(prefs.getLong("ts_$id", now), repeat)
        while (next != null && next <= now) next = AlarmHelper.nextTime(next, repeat)
        // A null result means none or an unknown mode, so the reminder's keys are removed.
        // Otherwise setAlarm overwrites the same id with the new time.
        if (next == null) AlarmHelper(context).cancelAlarm(id) else AlarmHelper(context).setAlarm(id, next, content, repeat)
    }
}
