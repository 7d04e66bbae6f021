package com.telravan.ainote

// Orders notes by last update, newest first.
class RecentNoteComparator : Comparator<Note> { override fun compare(a: Note, b: Note) = compareValues(b.updatedAt, a.updatedAt) }
