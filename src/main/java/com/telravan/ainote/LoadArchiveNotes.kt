/*
 * MainActivity extension that only delegates to loadArchive, adding no logic of its own.
 */
package com.telravan.ainote

internal fun MainActivity.loadArchiveNotes() {
    loadArchive()
}
