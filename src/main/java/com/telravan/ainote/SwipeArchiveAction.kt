/*
 * Swipe handler that marks a note archived in the local database, syncs it in the background, then
 * reloads the list.
 */
package com.telravan.ainote

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SwipeArchiveAction(
    private val note: Note,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        val archived = note.copy(archived = true, status = "archive", updatedAt = System.currentTimeMillis())
        activity.dbHelper.update(archived)
        activity.lifecycleScope.launch(Dispatchers.IO) {
            archiveNoteSync(note, activity, archived)
        }
        // The reload does not wait for the background sync to finish.
        activity.loadNotes()
    }
}
