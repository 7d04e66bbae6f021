package com.telravan.ainote

// Descending order; pinned notes get the largest key so they come first.
class SortByUpdatedDesc : Comparator<Note> {
    /**
     * Same ordering as SortByPinnedUpdatedDesc, despite the name; pinned notes still lead the
     * list.
     */
    override fun compare(a: Note, b: Note): Int = compareValues(
        if (b.pinned) Long.MAX_VALUE else b.updatedAt,
        if (a.pinned) Long.MAX_VALUE else a.updatedAt
    )
}
