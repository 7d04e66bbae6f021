package com.telravan.ainote

// Descending order; pinned notes get the largest key so they come first.
class SortByPinnedUpdatedDesc : Comparator<Note> {
    /**
     * The arguments are swapped to reverse the order; pinned notes tie with each other at the top.
     */
    override fun compare(a: Note, b: Note): Int = compareValues(
        if (b.pinned) Long.MAX_VALUE else b.updatedAt,
        if (a.pinned) Long.MAX_VALUE else a.updatedAt
    )
}
