package com.telravan.ainote

/**
 * MainActivity extension that only delegates to loadTagView, with no extra steps.
 */
internal fun MainActivity.loadTagViewAgain() {
    loadTagView()
}
