package com.telravan.ainote

import android.widget.Toast
import kotlin.jvm.internal.Ref

/**
 * Reads the count from a shared IntRef, so it shows whatever value the counter holds when called.
 */
internal fun showSyncUpdatedToast(activity: MainActivity, updatedDirty: Ref.IntRef) {
    Toast.makeText(activity, "已更新 ${updatedDirty.element} 条笔记", Toast.LENGTH_SHORT).show()
}
