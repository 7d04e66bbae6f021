package com.telravan.ainote

// Note callback that intentionally does nothing
object NoteSelectIgnored : (Note) -> Unit {
    /**
     * Any note is accepted and nothing changes, so repeated calls are harmless.
     */
    override fun invoke(note: Note) {}
}
