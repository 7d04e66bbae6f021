/*
 * Each run() call shows one long toast saying the update file doesn't exist.
 */
package com.telravan.ainote

import android.widget.Toast

/** 下载得到的本地文件不存在 */
class UpdateFileMissingToast(private val activity: MainActivity) {
    fun run() {
        Toast.makeText(activity, "更新文件不存在", Toast.LENGTH_LONG).show()
    }
}
