/*
 * Swipe handler that flips a note's done flag, saves it locally, syncs it in the background and
 * reloads the list.
 */
package com.telravan.ainote

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SwipeDoneAction(
    private val note: Note,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        val toggled = note.copy(isDone = !note.isDone, updatedAt = System.currentTimeMillis())
        activity.dbHelper.update(toggled, false)
        // The IO dispatcher keeps the non-suspending API call off the main thread.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            syncToggledNote(note, activity, toggled)
        }
        activity.loadNotes()
    }
}
