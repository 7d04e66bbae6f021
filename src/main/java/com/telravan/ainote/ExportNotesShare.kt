/*
 * Shares prepared export text as plain text; the list only supplies the note count for the
 * subject.
 */
package com.telravan.ainote

import android.content.Intent

fun MainActivity.shareNotesText(all: List<Note>, allText: String) {
    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "AI笔记导出 (${all.size}条)")
        putExtra(Intent.EXTRA_TEXT, allText)
    }, "导出"))
}
