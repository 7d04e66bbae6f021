/*
 * Orders notes by title alone through compareValues, with no pinned-first rule, so pinned notes
 * get no special placement.
 */
package com.telravan.ainote

class SortByTitle : Comparator<Note> {
    override fun compare(a: Note, b: Note): Int = compareValues(a.title, b.title)
}
