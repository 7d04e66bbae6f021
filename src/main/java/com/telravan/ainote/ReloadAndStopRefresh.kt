/*
 * Reloads the note list, then stops the refresh spinner if one exists.
 */
package com.telravan.ainote

internal fun reloadAndStopRefresh(activity: MainActivity) {
    activity.loadNotes()
    activity.swipeRefresh?.isRefreshing = false
}
