package com.telravan.ainote

import android.widget.Toast

/**
 * Shows a long toast reporting a sync exception with its message.
 */
private fun showSyncException(activity: NoteEditorActivity, e: Exception) {
    Toast.makeText(activity, "同步异常: ${e.message}", Toast.LENGTH_LONG).show()
}
