/*
 * Shows a short toast confirming the note was resynced to the server.
 */
package com.telravan.ainote

import android.widget.Toast

internal fun showResyncToast(activity: NoteEditorActivity) {
    Toast.makeText(activity, "笔记已重新同步到服务器", Toast.LENGTH_SHORT).show()
}
