/*
 * Holds only the activity, and each run() call shows this message once as a long toast.
 */
package com.telravan.ainote

import android.widget.Toast

/** 无法连接更新服务器时的用户提示 */
class DownloadUnreachableToast(private val activity: MainActivity) {
    fun run() {
        Toast.makeText(activity, "无法连接更新服务器", Toast.LENGTH_LONG).show()
    }
}
