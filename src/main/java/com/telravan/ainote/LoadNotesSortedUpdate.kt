/*
 * Shows the sorted notes in the adapter and toggles tvEmpty on whether that list is empty, but
 * refreshes the tab badges from the separate allNotes list.
 */
package com.telravan.ainote

import android.view.View

internal suspend fun MainActivity.loadNotesSortedUpdate(sorted: List<Note>, allNotes: List<Note>) {
    adapter.updateData(sorted)
    findViewById<View>(R.id.tvEmpty)?.visibility = if (sorted.isEmpty()) View.VISIBLE else View.GONE
    updateTabBadges(allNotes)
}
