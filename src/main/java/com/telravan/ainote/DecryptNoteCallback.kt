/*
 * A shared no-op callback: invoking it does nothing and returns Unit.
 */
package com.telravan.ainote

val decryptNoteCallback: () -> Unit = {}
