package com.telravan.ainote

/** Orders notes newest first, with pinned notes ahead of all others. */
internal class NoteSortComparator : Comparator<Note> {

    /**
     * b comes first, so a later updatedAt sorts earlier; pinned notes count as Long.MAX_VALUE and
     * keep their relative order.
     */
    override fun compare(a: Note, b: Note): Int = compareValues(if (b.pinned) Long.MAX_VALUE else b.updatedAt, if (a.pinned) Long.MAX_VALUE else a.updatedAt)
}
