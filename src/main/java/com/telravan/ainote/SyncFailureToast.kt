/*
 * Shows a long toast with the exception message from a failed note sync result.
 */
package com.telravan.ainote

import android.widget.Toast

internal fun showSyncFailureToast(activity: NoteEditorActivity, result: Result<ApiClient.NoteResponse>) {
    Toast.makeText(activity, "同步失败: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
}
