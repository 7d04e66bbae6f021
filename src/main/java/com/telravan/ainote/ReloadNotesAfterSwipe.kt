/*
 * Refreshes the note list after a swipe delete by delegating to loadNotes.
 */
package com.telravan.ainote

fun MainActivity.reloadNotesAfterSwipe() { loadNotes() }
