package com.telravan.ainote

import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** Quick Settings tile — tap to instantly create a new note */
class NoteTileService : TileService() {

    override fun onClick() {
        // Open editor with new-note flag
        val intent = Intent(this, NoteEditorActivity::class.java).apply {
            // Needed because a TileService is not an Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Note id 0 tells the editor to create a new note.
            putExtra("note_id", 0L)
            putExtra("category", "inbox")
        }
        startActivityAndCollapse(intent)
    }

    override fun onStartListening() {
        // Tile is refreshed each time the panel opens; qsTile may be null.
        qsTile?.state = Tile.STATE_ACTIVE
        qsTile?.label = "新建笔记"
        qsTile?.updateTile()
    }
}
