/*
 * Writes the restored note locally, shows a toast, then reloads the trash list.
 */
package com.telravan.ainote

import android.widget.Toast

fun MainActivity.finishRestore(restored: Note) {
    dbHelper.update(restored, false); Toast.makeText(this, "已恢复", Toast.LENGTH_SHORT).show(); loadTrash()
}
