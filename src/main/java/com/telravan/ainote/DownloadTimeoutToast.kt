/*
 * Each run() call shows one long toast saying the download timed out.
 */
package com.telravan.ainote

import android.widget.Toast

class DownloadTimeoutToast(private val activity: MainActivity) {
    fun run() {
        Toast.makeText(activity, "下载超时,请检查网络连接", Toast.LENGTH_LONG).show()
    }
}
