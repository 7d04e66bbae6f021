/*
 * Loads the activity's notes by calling loadNotes directly.
 */
package com.telravan.ainote

suspend fun loadNotesOnStart(
    activity: MainActivity
) {

        activity.loadNotes()

}
