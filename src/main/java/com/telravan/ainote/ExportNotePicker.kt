/*
 * Shows a dialog listing note titles and exports the note the user taps.
 */
package com.telravan.ainote

import android.widget.Toast

import androidx.appcompat.app.AlertDialog

fun MainActivity.showNotePicker(notes: List<Note>) {
    // With no notes, a toast is shown and no dialog opens.
    if (notes.isEmpty()) { Toast.makeText(this, "没有笔记", Toast.LENGTH_SHORT).show(); return }
    val titles = notes.map { it.title }.toTypedArray<CharSequence>()
    // Titles are built in list order, so the tapped index i maps directly to notes[i].
    AlertDialog.Builder(this).setTitle("选择笔记").setItems(titles) { _, i -> exportSingleNote(notes[i]) }.show()
}
