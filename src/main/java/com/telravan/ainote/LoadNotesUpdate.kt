/*
 * Only hands the filtered notes to the adapter and leaves the tvEmpty view untouched.
 */
package com.telravan.ainote

internal suspend fun MainActivity.loadNotesUpdate(filtered: List<Note>) {
    adapter.updateData(filtered)
}
