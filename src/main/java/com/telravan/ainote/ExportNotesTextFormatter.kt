package com.telravan.ainote

/**
 * Formats a note as a heading line, with its content on the next line.
 */
val ExportNotesTextFormatter: (Note) -> String = { "# ${it.title}\n${it.content}" }
