/*
 * Shows a long toast with the failed attachment upload result's exception message.
 */
package com.telravan.ainote

import android.widget.Toast

internal fun showAttachmentFailureToast(activity: NoteEditorActivity, attResult: Result<*>) {
    Toast.makeText(activity, "附件上传失败: ${attResult.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
}
