/*
 * Shows a month grid of days, with a dot on each day that has notes, and the list of notes for a
 * selected day. The fields currentYear, currentMonth (0-based, as java.util.Calendar counts) and
 * selectedDay are shared state. The prev/next buttons change the month and call refreshMonth,
 * which reloads the dotted days and redraws the grid. A tap on a day cell updates selectedDay and
 * calls showNotesForDay. DayAdapter keeps no data of its own and recomputes the layout from these
 * fields on every call.
 */
package com.telravan.ainote

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class CalendarActivity : AppCompatActivity() {
    private lateinit var dbHelper: NoteDbHelper
    private lateinit var gridCalendar: GridView
    private lateinit var recyclerDayNotes: RecyclerView
    private lateinit var tvMonthYear: TextView
    private lateinit var tvSelectedDate: TextView
    private lateinit var tvNoNotes: TextView

    private var currentYear = 0
    private var currentMonth = 0
    private var selectedDay = 0
    /**
     * Days of the displayed month that have notes; refreshMonth fills this and getView reads it to
     * decide which cells show a dot.
     */
    private var datesWithNotes: Set<Int> = emptySet()
    private lateinit var dayAdapter: DayAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_calendar)
            
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setTitle("日历")

            dbHelper = NoteDbHelper.getInstance(this)
            gridCalendar = findViewById(R.id.gridCalendar)
            tvMonthYear = findViewById(R.id.tvMonthYear)
            tvSelectedDate = findViewById(R.id.tvSelectedDate)
            tvNoNotes = findViewById(R.id.tvNoNotes)
            recyclerDayNotes = findViewById(R.id.recyclerDayNotes)
            recyclerDayNotes.layoutManager = LinearLayoutManager(this)

            val cal = Calendar.getInstance()
            currentYear = cal.get(Calendar.YEAR)
            currentMonth = cal.get(Calendar.MONTH)
            selectedDay = cal.get(Calendar.DAY_OF_MONTH)

            dayAdapter = DayAdapter()
            gridCalendar.adapter = dayAdapter

            // The handler recomputes the month layout itself instead of asking the adapter, so its
            // formula must stay the same as in DayAdapter.getView or taps will select the wrong
            // day.
            gridCalendar.setOnItemClickListener { _, _, position, _ ->
                try {
                    val daysInMonth = getDaysInMonth(currentYear, currentMonth)
                    val firstDayOfWeek = getFirstDayOfWeek(currentYear, currentMonth)
                    // Cells before the first of the month are blanks, so the cell right after the
                    // leading blank count is day 1; with Sunday the first, cell 0 is day 1.
                    val day = position - firstDayOfWeek + 1
                    // Taps on the leading or trailing blank cells give a day outside this range
                    // and are ignored.
                    if (day in 1..daysInMonth) {
                        selectedDay = day
                        // Redraws every cell so the selection highlight moves to the tapped day.
                        dayAdapter.notifyDataSetChanged()
                        showNotesForDay(selectedDay)
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "日历点击错误: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }

            // Calendar months run from 0 (JANUARY) to 11 (DECEMBER), so stepping back from January
            // wraps to December of the previous year, and forward from December wraps to January
            // of the next. selectedDay is kept as it is, and the note list is not reloaded.
            findViewById<View>(R.id.btnPrevMonth).setOnClickListener {
                currentMonth--
                if (currentMonth < Calendar.JANUARY) { currentMonth = Calendar.DECEMBER; currentYear-- }
                refreshMonth()
            }
            findViewById<View>(R.id.btnNextMonth).setOnClickListener {
                currentMonth++
                if (currentMonth > Calendar.DECEMBER) { currentMonth = Calendar.JANUARY; currentYear++ }
                refreshMonth()
            }

            // refreshMonth uses dayAdapter, so it must run after the adapter is created; today's
            // notes are then shown below the grid.
            refreshMonth()
            showNotesForDay(selectedDay)
        } catch (e: Exception) {
            Toast.makeText(this, "日历启动错误: ${e.javaClass.simpleName}: ${e.message}", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    private fun refreshMonth() {
        try {
            val sdf = SimpleDateFormat("yyyy年M月", Locale.CHINA)
            // set() changes only year, month and day, so the time of day stays as now; only the
            // year and month are formatted.
            val cal = Calendar.getInstance().apply { set(currentYear, currentMonth, 1) }
            tvMonthYear.text = sdf.format(cal.time)
            // The 0-based Calendar month is passed to the helper unchanged.
            datesWithNotes = dbHelper.getDatesWithNotes(currentYear, currentMonth)
            dayAdapter.notifyDataSetChanged()
        } catch (e: Exception) {
            Toast.makeText(this, "刷新月份错误: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Each call builds a new NoteAdapter over a mutable copy of the day's notes, so the list
     * reflects the database at the time of the call.
     */
    private fun showNotesForDay(day: Int) {
        try {
            val notes = dbHelper.getByDate(currentYear, currentMonth, day)
            val cal = Calendar.getInstance().apply { set(currentYear, currentMonth, day) }
            // EEEE in the Chinese locale appends the full weekday name.
            tvSelectedDate.text = SimpleDateFormat("yyyy年M月d日 EEEE", Locale.CHINA).format(cal.time)

            if (notes.isEmpty()) {
                recyclerDayNotes.visibility = View.GONE
                tvNoNotes.visibility = View.VISIBLE
            } else {
                recyclerDayNotes.visibility = View.VISIBLE
                tvNoNotes.visibility = View.GONE
                recyclerDayNotes.adapter = NoteAdapter(
                    notes.toMutableList(),
                    { note ->
                        dbHelper.softDelete(note.id)
                        // Only notes with a sync id are sent to the server, on a background thread
                        // with every exception dropped, so the local soft delete stands even if
                        // the request fails.
                        note.syncId?.let { sid ->
                            Thread { try { ApiClient(this).updateNote(sid, note.copy(updatedAt = System.currentTimeMillis()).toRequest().copy(deleted = true)) } catch (_: Exception) {} }.start()
                        }
                        // Reloads the month's dots and rebuilds the list for the same day so the
                        // deleted note disappears.
                        refreshMonth()
                        showNotesForDay(day)
                    },
                    { note -> startActivity(Intent(this, NoteViewerActivity::class.java).putExtra("note_id", note.id)) }
                )
            }
        } catch (e: Exception) {
            Toast.makeText(this, "显示笔记错误: ${e.javaClass.simpleName}: ${e.message}", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }

    /**
     * getActualMaximum gives the real length of that month, for example 29 for February in a leap
     * year.
     */
    private fun getDaysInMonth(year: Int, month: Int): Int {
        val cal = Calendar.getInstance().apply { set(year, month, 1) }
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    /**
     * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the number of
     * leading blank cells: a month starting on Wednesday (4) has 3.
     */
    private fun getFirstDayOfWeek(year: Int, month: Int): Int {
        val cal = Calendar.getInstance().apply { set(year, month, 1) }
        return cal.get(Calendar.DAY_OF_WEEK) - 1
    }

    /**
     * Getters rather than stored values let notifyDataSetChanged pick up a month change without
     * rebuilding the adapter.
     */
    private inner class DayAdapter : BaseAdapter() {
        override fun getItem(position: Int) = null
        override fun getItemId(position: Int) = position.toLong()

        private val daysInMonth get() = getDaysInMonth(currentYear, currentMonth)
        private val firstDayOfWeek get() = getFirstDayOfWeek(currentYear, currentMonth)
        private val totalCells get() = firstDayOfWeek + daysInMonth
        // 补齐到整周
        private val totalCellsExtended: Int
            get() { val r = totalCells % 7; return if (r == 0) totalCells else totalCells + (7 - r) }

        /**
         * For example, 3 leading blanks plus 31 days make 34 cells; 34 % 7 is 6, so one trailing
         * blank is added for 35 cells, which is five full rows.
         */
        override fun getCount() = totalCellsExtended

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Views are recycled, so both branches below reset the text, background and dot of a
            // reused cell.
            val view = convertView ?: LayoutInflater.from(this@CalendarActivity)
                .inflate(R.layout.item_calendar_day, parent, false)
            val tvDay = view.findViewById<TextView>(R.id.tvDay)
            val dot = view.findViewById<View>(R.id.dotIndicator)

            val day = position - firstDayOfWeek + 1
            if (day in 1..daysInMonth) {
                tvDay.text = day.toString()
                // The highlight shows only while the displayed year and month equal today's; in
                // any other month no cell is highlighted, even after a tap.
                val isSelected = day == selectedDay && currentYear == Calendar.getInstance().get(Calendar.YEAR) && currentMonth == Calendar.getInstance().get(Calendar.MONTH)

                if (isSelected) { tvDay.setBackgroundResource(R.drawable.bg_selected_day); tvDay.setTextColor(Color.WHITE) }
                else { tvDay.background = null; tvDay.setTextColor(0xFF333333.toInt()) }
                dot.visibility = if (datesWithNotes.contains(day)) View.VISIBLE else View.GONE
            } else {
                tvDay.text = ""; dot.visibility = View.GONE; tvDay.background = null
            }
            return view
        }
    }
}
