package com.telravan.ainote

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the tag view: notes for the active tag filter, or the tag filter dialog. */
internal class LoadTagsCoroutine(
    private val activity: MainActivity,
    private val tags: List<String>
) {

    /**
     * With no tags the Toast and tab switch run on the main thread, whichever dispatcher calls
     * this; it is Dispatchers.IO when launched from the dialog.
     */
    suspend fun run() {
        if (tags.isNotEmpty()) {
            if (activity.currentTagFilter.isNotEmpty()) {
                val items = activity.dbHelper.getAll(null).filter {
                    // Tags are stored comma separated; each is trimmed and matched ignoring case,
                    // so " Work" matches "work".
                    it.tags.split(",").map { t -> t.trim() }.any { t -> t.equals(activity.currentTagFilter, true) }
                }
                // The sort runs before switching to Main, so only the display work runs on the UI
                // thread.
                val sorted = items.sortedWith(NoteSortComparator())
                withContext(Dispatchers.Main) {
                    showFilteredNotes(activity, sorted)
                }
            } else {
                withContext(Dispatchers.Main) {
                    // No filter yet, so the user picks one; choosing a tag re-enters this class.
                    ShowTagFilterDialog(activity, tags).show()
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                Toast.makeText(activity, "暂无标签", Toast.LENGTH_SHORT).show()
                activity.isTagView = false
                activity.tabLayout.getTabAt(0)?.select()
            }
        }
    }
}
