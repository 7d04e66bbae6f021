/*
 * Shows a short toast reporting how many notes were updated.
 */
package com.telravan.ainote

import android.widget.Toast

internal fun showSyncUpdatedToast(activity: MainActivity, updatedDirty: Int) {
    Toast.makeText(activity, "已更新 $updatedDirty 条笔记", Toast.LENGTH_SHORT).show()
}
