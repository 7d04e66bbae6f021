/*
 * Puts the archived notes into the adapter, then shows tvEmpty only when the list is empty; a
 * missing tvEmpty view is skipped.
 */
package com.telravan.ainote

import android.view.View

internal suspend fun MainActivity.loadArchiveUpdate(archived: List<Note>) {
    adapter.updateData(archived)
    findViewById<View>(R.id.tvEmpty)?.visibility = if (archived.isEmpty()) View.VISIBLE else View.GONE
}
