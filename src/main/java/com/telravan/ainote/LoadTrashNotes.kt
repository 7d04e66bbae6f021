/*
 * MainActivity extension that only delegates to loadTrash, adding no logic of its own.
 */
package com.telravan.ainote

internal fun MainActivity.loadTrashNotes() {
    loadTrash()
}
