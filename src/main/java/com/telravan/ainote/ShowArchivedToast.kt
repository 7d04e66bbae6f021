/*
 * Shows a short archived toast, then reloads the note list.
 */
package com.telravan.ainote

import android.widget.Toast

fun showArchivedToast(activity: MainActivity) {
    Toast.makeText(activity, "已归档", Toast.LENGTH_SHORT).show()
    activity.loadNotes()
}
