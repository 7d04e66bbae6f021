/*
 * Logs the total of merged and downloaded notes, then reloads the note list.
 */
package com.telravan.ainote

import android.util.Log

internal fun logSyncedAndReload(
    activity: MainActivity,
    merged: Int,
    downloadedCount: Int,
) {
    Log.d("AiNote", "synced ${merged + downloadedCount} notes")
    activity.loadNotes()
}
