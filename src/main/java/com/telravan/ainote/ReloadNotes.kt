/*
 * Refreshes the activity's note list by delegating to loadNotes.
 */
package com.telravan.ainote

fun reloadNotes(activity: MainActivity) {
    activity.loadNotes()
}
