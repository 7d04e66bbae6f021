/*
 * Shows the prebuilt statistics text in a dialog whose negative button opens the settings dialog.
 */
package com.telravan.ainote

import androidx.appcompat.app.AlertDialog

fun showStatsDialog(activity: MainActivity, sb: StringBuilder) {
    AlertDialog.Builder(activity)
        .setTitle("统计").setMessage(sb.toString())
        .setPositiveButton("确定", null)
        .setNegativeButton("设置") { _, _ -> activity.showSettingsDialog() }
        .show()
}
