/*
 * Home-screen widget provider that lists the titles of the first three notes from the database and
 * opens the app on tap. Both the system's update callback and a custom broadcast action lead to
 * updateWidget, which rebuilds the whole RemoteViews from the database each time and pushes it to
 * the AppWidgetManager.
 */
package com.telravan.ainote

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews

/** Home screen widget — shows up to 3 notes, tap to open */
class NoteWidget : AppWidgetProvider() {

    companion object {
        /**
         * Custom broadcast action: with an EXTRA_APPWIDGET_ID it refreshes that widget, and
         * without one it refreshes every instance of this provider.
         */
        const val UPDATE_WIDGET = "com.telravan.ainote.UPDATE_WIDGET"
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            updateWidget(context, appWidgetManager, id)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Called first so the standard widget broadcasts still reach onUpdate and the other base
        // callbacks.
        super.onReceive(context, intent)
        if (intent.action == UPDATE_WIDGET) {
            val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                updateWidget(context, appWidgetManager, appWidgetId)
            } else {
                // Update all widgets
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, NoteWidget::class.java))
                for (id in ids) {
                    updateWidget(context, appWidgetManager, id)
                }
            }
        }
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.note_widget)

        val db = NoteDbHelper.getInstance(context)
        // Keeps whatever order getAll(null) returns; fewer than three notes simply means fewer
        // lines.
        val notes = db.getAll(null).take(3)

        if (notes.isEmpty()) {
            views.setViewVisibility(R.id.widgetNotes, View.GONE)
            views.setViewVisibility(R.id.widgetEmpty, View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.widgetNotes, View.VISIBLE)
            views.setViewVisibility(R.id.widgetEmpty, View.GONE)
            
            val sb = StringBuilder()
            // Bullets are joined by newlines, e.g. titles A and B give "• A\n• B" with no trailing
            // newline.
            notes.forEachIndexed { i, note ->
                if (i > 0) sb.append("\n")
                sb.append("• ${note.title}")
            }
            views.setTextViewText(R.id.widgetNotes, sb.toString())
        }

        // Set click to open app
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (intent != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT means all widget instances share one
            // PendingIntent; if the package has no launch intent, no click handler is set.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.widgetContainer, pendingIntent)
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
