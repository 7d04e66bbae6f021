/*
 * Tests NoteWidget with Robolectric's widget host. A new widget shows its empty label. After notes
 * are inserted and the UPDATE_WIDGET broadcast is sent, it lists the three most recently updated
 * note titles and hides the empty label. Tapping the container must start LoginActivity. The
 * database singleton is reset after the test.
 */
package com.telravan.ainote

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    @After
    fun tearDown() = NoteDbHelper.resetInstance()

    @Test
    fun showsTopNotesAfterUpdateBroadcastAndTapOpensApp() {
        val app = RuntimeEnvironment.getApplication()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // Binds a widget of this provider with the note_widget layout. With no notes stored, the
        // empty label is visible.
        val id = widgets.createWidget(NoteWidget::class.java, R.layout.note_widget)
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById<View>(R.id.widgetEmpty).visibility)

        val db = NoteDbHelper.getInstance(app)
        // updatedAt runs from 1000 to 4000 ms, which fixes the order the widget must show.
        for (i in 1..4) db.insert(Note(title = "笔记$i", updatedAt = 1_000L * i))
        app.sendBroadcast(Intent(app, NoteWidget::class.java).setAction(NoteWidget.UPDATE_WIDGET))
        shadowOf(Looper.getMainLooper()).idle()

        val view = widgets.getViewFor(id)
        // Only three of the four notes appear, newest first, each on its own line after "• ". 笔记1,
        // the oldest, is dropped.
        assertEquals("• 笔记4\n• 笔记3\n• 笔记2", view.findViewById<TextView>(R.id.widgetNotes).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.widgetEmpty).visibility)
        view.findViewById<View>(R.id.widgetContainer).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The tap opens LoginActivity, not a note screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }
}
