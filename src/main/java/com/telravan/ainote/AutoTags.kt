package com.telravan.ainote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Hands the generated tags to the caller on the main thread
suspend fun deliverAutoTags(callback: (String) -> Unit, tags: String) {
    // Callers may resume on a background dispatcher, and the callback touches views.
    withContext(Dispatchers.Main) {
        callback(tags)
    }
}
