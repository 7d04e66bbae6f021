package com.telravan.ainote

import android.widget.Toast

/**
 * Shows a long toast with the attachment upload failure's exception message.
 */
private fun showAttachmentFailure(activity: NoteEditorActivity, attResult: Result<*>) {
    Toast.makeText(activity, "附件上传失败: ${attResult.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
}
