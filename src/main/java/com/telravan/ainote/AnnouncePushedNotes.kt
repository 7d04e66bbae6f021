/*
 * Shows a short toast with the number of notes pushed to the cloud.
 */
package com.telravan.ainote

import android.widget.Toast

// 云端推送完成提示
fun announcePushedNotes(activity: MainActivity, count: Int) {
    Toast.makeText(activity, "已推送 $count 条笔记", Toast.LENGTH_SHORT).show()
}
