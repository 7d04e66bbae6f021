/*
 * Each run() call shows one long toast with the exception's message appended.
 */
package com.telravan.ainote

import android.widget.Toast

class DownloadFailedToast(private val activity: MainActivity, private val e: Exception) {
    fun run() {
        Toast.makeText(activity, "下载失败:${e.message}", Toast.LENGTH_LONG).show()
    }
}
