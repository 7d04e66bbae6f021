/*
 * Tests reminders end to end. AlarmHelper.setAlarm schedules a reminder and stores it, and
 * ReminderListActivity lists it with a countdown. A fired alarm posts a notification and
 * reschedules a repeating reminder. Confirming the delete dialog cancels the alarm and empties the
 * list. The static nextTime rule is checked for each repeat mode. getNextAlarmInfo picks the
 * earliest future reminder, and AlarmReceiver clears a one-off reminder's stored data once it
 * fires. The NoteDbHelper singleton is reset after each test so no database instance carries over.
 */
package com.telravan.ainote

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = NoteDbHelper.resetInstance()

    @Test
    fun setListFireAndCancelReminder() {
        // Two hours five minutes plus 30 seconds from now. The extra half minute keeps the
        // remaining time above 2 h 5 min while the test runs, so a countdown in whole minutes
        // still reads 2小时5分钟.
        val time = System.currentTimeMillis() + (2 * 60 + 5) * 60_000L + 30_000L
        AlarmHelper(app).setAlarm(7, time, "交周报", "daily")
        val activity = Robolectric.buildActivity(ReminderListActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerReminders)
        // The countdown label is found as the second child of the recycler's parent, so this line
        // depends on the child order in the layout.
        val countdown = (recycler.parent as ViewGroup).getChildAt(1) as TextView
        assertEquals(1, recycler.adapter!!.itemCount)
        assertEquals("⏰ 距下次提醒「交周报」还有 2小时5分钟", countdown.text.toString())

        // The host's alarm fires: a notification; the daily reminder moves on a day.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Fires the earliest scheduled alarm as the system would. Idling the main looper then lets
        // posted work finish before the notification is read.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("交周报", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val next = alarms.scheduledAlarms.single().triggerAtTime
        // For a daily reminder the new trigger is about one day after the first. The 23 to 25 hour
        // window tolerates a daylight-saving shift.
        assertTrue(next - time in 23 * 3_600_000L..25 * 3_600_000L)

        // Tap the row, confirm: the alarm and the entry are gone.
        recycler.getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, recycler.adapter!!.itemCount)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvEmptyReminders).visibility)
        assertEquals("📭 暂无提醒", countdown.text.toString())
    }

    @Test
    fun repeatModesGiveTheNextTime() {
        // Builds a local time at 09:30 on the given month and day. clear() zeroes the seconds and
        // milliseconds, so the results compare exactly.
        fun at(m: Int, d: Int) = Calendar.getInstance().apply { clear(); set(2025, m, d, 9, 30) }.timeInMillis
        assertEquals(at(Calendar.JUNE, 7), AlarmHelper.nextTime(at(Calendar.JUNE, 6), "daily"))
        assertEquals(at(Calendar.JUNE, 13), AlarmHelper.nextTime(at(Calendar.JUNE, 6), "weekly"))
        assertEquals(at(Calendar.JUNE, 9), AlarmHelper.nextTime(at(Calendar.JUNE, 6), "weekday"))   // Fri -> Mon
        assertEquals(at(Calendar.JUNE, 9), AlarmHelper.nextTime(at(Calendar.JUNE, 7), "weekday"))   // Sat -> Mon
        assertEquals(at(Calendar.APRIL, 15), AlarmHelper.nextTime(at(Calendar.MARCH, 15), "monthly"))
        // A monthly reminder on the 31st skips a month that lacks that day and lands on the 31st
        // two months later. It does not move to the shorter month's last day.
        assertEquals(at(Calendar.MARCH, 31), AlarmHelper.nextTime(at(Calendar.JANUARY, 31), "monthly"))
        assertNull(AlarmHelper.nextTime(at(Calendar.JUNE, 6), "none"))
    }

    @Test
    fun nextAlarmChoiceAndOneOffRemoval() {
        val helper = AlarmHelper(app)
        val now = System.currentTimeMillis()
        // A reminder already in the past is ignored, and the earliest future one wins whatever the
        // insertion order. Here id 3, one hour ahead, beats id 2, two hours ahead.
        helper.setAlarm(1, now - 60_000L, "已过", "none")
        helper.setAlarm(2, now + 7_200_000L, "后", "none")
        helper.setAlarm(3, now + 3_600_000L, "先", "none")
        assertEquals(Pair(now + 3_600_000L, "先"), helper.getNextAlarmInfo())
        helper.cancelAlarm(3)
        assertEquals("后", helper.getNextAlarmInfo()?.second)

        // Firing a one-off ("none") reminder through the receiver removes its ts_<id> and
        // content_<id> entries from the ainote_alarms preferences.
        AlarmReceiver().onReceive(app, Intent().putExtra(AlarmHelper.EXTRA_ALARM_ID, 1))
        val prefs = app.getSharedPreferences("ainote_alarms", 0)
        assertFalse(prefs.contains("ts_1") || prefs.contains("content_1"))
        helper.cancelAlarm(2)
        assertNull(helper.getNextAlarmInfo())
    }
}
