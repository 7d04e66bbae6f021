package com.telravan.ainote

// ── NoteResponse ↔ Note converters ─────────────────────────────────────────────

fun ApiClient.NoteResponse.toNote() = Note(
    id          = id.toLong(),
    title       = title,
    content     = content ?: "",
    category    = category ?: "inbox",
    createdAt   = createdAt,
    updatedAt   = updatedAt,
    isDone      = isDone,
    color       = color ?: "",
    pinned      = pinned,
    sortOrder   = sortOrder ?: 0,
    deletedAt   = if (deleted) System.currentTimeMillis() else 0L,
    tags        = tags ?: "",
    attachmentPath = attachmentPath ?: "",
    noteColor   = noteColor ?: "",
    archived    = archived,
    status      = status?.ifEmpty { "todo" } ?: "todo",
    audioPath   = audioPath ?: "",
    syncId      = id,
    encrypted   = encrypted
)

/**
 * updatedAt is stamped with the current time instead of the note's own value, and id, deletedAt
 * and syncId are not sent.
 */
fun Note.toRequest() = ApiClient.NoteRequest(
    title          = title,
    content        = content,
    category       = category,
    isDone         = isDone,
    color          = color,
    pinned         = pinned,
    sortOrder      = sortOrder,
    createdAt      = createdAt,
    updatedAt      = System.currentTimeMillis(),
    audioPath      = audioPath,
    attachmentPath = attachmentPath,
    tags           = tags,
    noteColor      = noteColor,
    archived       = archived,
    status         = status,
    encrypted      = encrypted
)
