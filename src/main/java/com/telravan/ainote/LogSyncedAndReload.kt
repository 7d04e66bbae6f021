package com.telravan.ainote

import android.util.Log
import kotlin.jvm.internal.Ref

/**
 * The logged total is merged plus downloaded; for example, 3 merged and 2 downloaded logs 5.
 */
internal fun logSyncedAndReload(
    activity: MainActivity,
    merged: Ref.IntRef,
    downloadedCount: Ref.IntRef,
) {
    Log.d("AiNote", "synced ${merged.element + downloadedCount.element} notes")
    activity.loadNotes()
}
