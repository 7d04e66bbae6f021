/*
 * Shows a long toast with the message of a sync exception.
 */
package com.telravan.ainote

import android.widget.Toast

internal fun showSyncExceptionToast(activity: NoteEditorActivity, e: Exception) {
    Toast.makeText(activity, "同步异常: ${e.message}", Toast.LENGTH_LONG).show()
}
