package com.telravan.ainote

// Comparators
// Pinned notes get the smallest key so they come first.
class SortByPinnedUpdatedAsc : Comparator<Note> {
    /**
     * All pinned notes tie with each other, so their relative order depends on the sort's
     * stability.
     */
    override fun compare(a: Note, b: Note): Int = compareValues(
        if (a.pinned) Long.MIN_VALUE else a.updatedAt,
        if (b.pinned) Long.MIN_VALUE else b.updatedAt
    )
}
