package com.telravan.ainote

import android.widget.Toast

fun MainActivity.showExportError(e: Exception) {
    // A null message is shown as the text "null".
    Toast.makeText(this, "导出失败:${e.message}", Toast.LENGTH_SHORT).show()
}
