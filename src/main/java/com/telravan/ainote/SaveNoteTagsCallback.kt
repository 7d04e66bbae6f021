/*
 * Puts generated tags into the editor's tag field and chips and, for a note already stored (noteId
 * above zero), writes them into its database row; an empty string changes nothing.
 */
package com.telravan.ainote

/**
 * Callback to apply generated tags and persist them to the database.
 */
internal class SaveNoteTagsCallback(private val activity: NoteEditorActivity) : (String) -> Unit {
    override fun invoke(generatedTags: String) {
        if (generatedTags.isEmpty()) return
        
        activity.etTags.setText(generatedTags)
        activity.updateTagsChips()
        
        if (activity.noteId > 0) {
            val note = activity.dbHelper.getNoteById(activity.noteId)
            note?.let {
                activity.dbHelper.update(it.copy(tags = generatedTags))
            }
        }
    }
}
