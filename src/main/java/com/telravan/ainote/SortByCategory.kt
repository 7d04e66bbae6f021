/*
 * Orders notes by category alone through compareValues, with no pinned-first rule, so pinned notes
 * get no special placement.
 */
package com.telravan.ainote

class SortByCategory : Comparator<Note> {
    override fun compare(a: Note, b: Note): Int = compareValues(a.category, b.category)
}
