/*
 * Puts the sorted tag-view notes into the adapter, then shows tvEmpty only when the list is empty;
 * a missing tvEmpty view is skipped.
 */
package com.telravan.ainote

import android.view.View

internal suspend fun MainActivity.loadTagViewUpdate(sorted: List<Note>) {
    adapter.updateData(sorted)
    findViewById<View>(R.id.tvEmpty)?.visibility = if (sorted.isEmpty()) View.VISIBLE else View.GONE
}
