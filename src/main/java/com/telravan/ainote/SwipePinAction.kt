/*
 * Swipe handler that toggles a note's pinned flag, saves it locally, sends it to the server in the
 * background and reloads the list.
 */
package com.telravan.ainote

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SwipePinAction(
    private val note: Note,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        val pinnedNote = note.copy(pinned = !note.pinned, updatedAt = System.currentTimeMillis())
        activity.dbHelper.update(pinnedNote, false)
        activity.lifecycleScope.launch(Dispatchers.IO) {
            syncPinnedNote(pinnedNote, activity)
        }
        // Reloads without waiting for the sync.
        activity.loadNotes()
    }
}
