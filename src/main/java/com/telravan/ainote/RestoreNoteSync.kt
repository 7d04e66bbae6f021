package com.telravan.ainote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.restoreNoteSync(restored: Note) {
    restored.syncId?.let { sid ->
        // If the server no longer has the note, recreate it and store the new sync id
        try { val req = restored.toRequest(); val r = apiClient.updateNote(sid, req)
            // A failed update result, not an exception, triggers recreation; only a successful
            // create overwrites the stored sync id.
            if (r.isFailure) { val cr = apiClient.createNote(req); if (cr.isSuccess) dbHelper.updateSyncId(restored.id, cr.getOrThrow().id) }
        } catch (_: Exception) {}
    }
    // Runs even when the note has no sync id or sync failed.
    withContext(Dispatchers.Main) { finishRestore(restored) }
}
