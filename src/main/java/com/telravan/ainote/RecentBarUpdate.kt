/*
 * Hides the recent-notes strip when the list is empty; otherwise it shows the strip and refreshes
 * its adapter.
 */
package com.telravan.ainote

import android.view.View

suspend fun updateRecentBar(recent: List<Note>, activity: MainActivity) {
    if (recent.isEmpty()) { activity.recentRecycler.visibility = View.GONE } else {
        activity.recentRecycler.visibility = View.VISIBLE; activity.recentAdapter.update(recent) }
}
