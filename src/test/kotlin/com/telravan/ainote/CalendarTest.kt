/*
 * Tests CalendarActivity using one note created now. It checks today's note list and date label,
 * that only today's grid cell has a dot, and moving one month forward and two back. tearDown
 * resets the NoteDbHelper singleton so the inserted note does not reach other tests.
 */
package com.telravan.ainote

import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CalendarTest {

    @After
    fun tearDown() = NoteDbHelper.resetInstance()

    @Test
    fun showsTodaysNoteAndMovesMonths() {
        NoteDbHelper.getInstance(RuntimeEnvironment.getApplication()).insert(Note(title = "今日笔记"))
        val activity = Robolectric.buildActivity(CalendarActivity::class.java).setup().get()
        val today = Calendar.getInstance()
        val dayNotes = activity.findViewById<RecyclerView>(R.id.recyclerDayNotes)
        assertEquals(View.VISIBLE, dayNotes.visibility)
        assertEquals(1, dayNotes.adapter!!.itemCount)
        assertEquals(SimpleDateFormat("yyyy年M月d日 EEEE", Locale.CHINA).format(today.time),
            activity.findViewById<TextView>(R.id.tvSelectedDate).text.toString())

        val grid = activity.findViewById<GridView>(R.id.gridCalendar)
        fun dots(): List<Int> = (0 until grid.adapter.count).filter {
            grid.adapter.getView(it, null, grid).findViewById<View>(R.id.dotIndicator).visibility == View.VISIBLE
        }
        // lead is the number of blank cells before day 1. DAY_OF_WEEK is 1 for Sunday, so a month
        // starting on a Wednesday (4) has 3 blanks.
        val lead = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }.get(Calendar.DAY_OF_WEEK) - 1
        // Only today's cell shows a dot. With lead 3 on the 15th, that is cell 3 + 15 - 1 = 17.
        assertEquals(listOf(lead + today.get(Calendar.DAY_OF_MONTH) - 1), dots())
        // Blank cells have non-numeric text and are dropped, so the rest must read 1 through the
        // month's last day in order.
        val shown = (0 until grid.adapter.count).mapNotNull {
            grid.adapter.getView(it, null, grid).findViewById<TextView>(R.id.tvDay).text.toString().toIntOrNull() }
        assertEquals((1..today.getActualMaximum(Calendar.DAY_OF_MONTH)).toList(), shown)

        val monthYear = activity.findViewById<TextView>(R.id.tvMonthYear)
        // Setting day 1 before adding a month keeps a date such as Jan 31 from rolling past the
        // following month.
        val month = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, 1) }
        activity.findViewById<View>(R.id.btnNextMonth).performClick()
        assertEquals(SimpleDateFormat("yyyy年M月", Locale.CHINA).format(month.time), monthYear.text.toString())
        // The note exists only today, so the next month shows no dots.
        assertEquals(emptyList<Int>(), dots())
        val firstCell = month.get(Calendar.DAY_OF_WEEK) - 1 // day 1 follows the leading blanks
        // Clicking day 1 of a month with no notes must show the empty label.
        grid.performItemClick(grid.adapter.getView(firstCell, null, grid), firstCell, firstCell.toLong())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvNoNotes).visibility)

        // Two presses of the previous-month button from next month land on last month.
        month.add(Calendar.MONTH, -2)
        activity.findViewById<View>(R.id.btnPrevMonth).performClick()
        activity.findViewById<View>(R.id.btnPrevMonth).performClick()
        assertEquals(SimpleDateFormat("yyyy年M月", Locale.CHINA).format(month.time), monthYear.text.toString())
    }
}
