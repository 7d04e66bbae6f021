/*
 * Shows a long toast reporting how many attachment uploads failed.
 */
package com.telravan.ainote

import android.widget.Toast

// 附件上传失败提示
fun announceFailedUploads(activity: MainActivity, count: Int) {
    Toast.makeText(activity,
        "附件上传失败: ${count}个，下次同步将重试",
        Toast.LENGTH_LONG).show()
}
