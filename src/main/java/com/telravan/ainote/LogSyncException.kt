/*
 * Logs a failed sync and stops the refresh spinner, if one exists.
 */
package com.telravan.ainote

import android.util.Log

internal fun logSyncException(e: Exception, activity: MainActivity) {
    Log.e("AiNote", "sync exception", e)
    activity.swipeRefresh?.isRefreshing = false
}
