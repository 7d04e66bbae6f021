/*
 * Clicking NoteTileService must start NoteEditorActivity with note_id 0, the id for a new note.
 * The extra is read with a default of -1, so a missing extra fails the check.
 */
package com.telravan.ainote

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TileTest {

    @Test
    fun tapOpensNewNoteInEditor() {
        Robolectric.buildService(NoteTileService::class.java).create().get().onClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(NoteEditorActivity::class.java.name, started.component?.className)
        assertEquals(0L, started.getLongExtra("note_id", -1L))
    }
}
