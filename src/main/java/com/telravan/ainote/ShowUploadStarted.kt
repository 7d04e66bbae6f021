package com.telravan.ainote

import android.widget.Toast

/**
 * Show toast notification that upload has started.
 */
internal fun showUploadStarted(activity: NoteEditorActivity, newAttachments: List<String>) {
    // The count is the number of attachments about to upload.
    Toast.makeText(activity, "笔记已创建，开始上传${newAttachments.size}个附件...", Toast.LENGTH_SHORT).show()
}
