/*
 * Shows a short toast and reloads the note list, switching to the main thread because both touch
 * the UI.
 */
package com.telravan.ainote

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun notifyHandwritingSaved(activity: MainActivity) {
    withContext(Dispatchers.Main) { Toast.makeText(activity, "手绘已保存", Toast.LENGTH_SHORT).show(); activity.loadNotes() }
}
