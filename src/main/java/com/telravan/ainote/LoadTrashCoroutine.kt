package com.telravan.ainote

import android.view.View

/** Shows the loaded trash items in the list. */
internal class LoadTrashCoroutine(
    private val activity: MainActivity,
    private val trash: List<Note>
) {

    fun run() {
        with(activity) {
            adapter.updateData(trash)
            // The empty label is shown exactly when the trash list has no items.
            findViewById<View>(R.id.tvEmpty)?.visibility = if (trash.isEmpty()) View.VISIBLE else View.GONE
        }
    }
}
