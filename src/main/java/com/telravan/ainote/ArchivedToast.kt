package com.telravan.ainote

import android.widget.Toast

fun showArchivedToast(activity: MainActivity) {
    // This shows the short "已归档" notice and must be called on the main thread.
    Toast.makeText(activity, "已归档", Toast.LENGTH_SHORT).show()
}
