package com.telravan.ainote

suspend fun mainActivityOnCreate9Lambda12(
    activity: MainActivity
) {

        // Runs on the caller's dispatcher, with no switch to main here.
        activity.loadNotes()

}
