package com.telravan.ainote

import android.widget.Toast

/**
 * Shows a long toast with the failed sync result's exception message.
 */
private fun showSyncFailure(activity: NoteEditorActivity, result: Result<*>) {
    Toast.makeText(activity, "同步失败: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
}
