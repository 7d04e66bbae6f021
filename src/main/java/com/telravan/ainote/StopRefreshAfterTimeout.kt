package com.telravan.ainote

import kotlinx.coroutines.delay

/**
 * Auto-hide refresh indicator after 30s.
 */
suspend fun stopRefreshAfterTimeout(
    activity: MainActivity
) {

                // Clears the spinner after 30 seconds even if no reload ever stops it.
                delay(30000)
                // If swipeRefresh is null, nothing happens.
                activity.swipeRefresh?.isRefreshing = false

}
