/*
 * Fetches remote notes, keeps those neither deleted nor archived, and hands them to
 * settingsNotesOnMain on the main thread.
 */
package com.telravan.ainote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadSettingsNotes(activity: MainActivity, ctx: MainActivity) {
    val notes = activity.apiClient.getNotes()
        .getOrNull()
        ?.map { it.toNote() }
        ?.filter { it.deletedAt == 0L && !it.archived }
        ?: emptyList()
    withContext(Dispatchers.Main) {
        settingsNotesOnMain(notes, ctx, activity)
    }
}
