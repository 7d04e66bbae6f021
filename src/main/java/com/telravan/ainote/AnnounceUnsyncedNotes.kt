/*
 * Shows a short toast announcing how many unsynced notes will be uploaded.
 */
package com.telravan.ainote

import android.widget.Toast

// 批量上传提示
fun announceUnsyncedNotes(activity: MainActivity, count: Int) {
    Toast.makeText(activity,
        "发现 $count 条未同步笔记，开始上传",
        Toast.LENGTH_SHORT).show()
}
