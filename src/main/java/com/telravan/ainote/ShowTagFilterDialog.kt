/*
 * Builds a scrollable dialog that lists each tag with the number of notes carrying it, matched by
 * splitting a note's comma-separated tags, trimming them and comparing without case. Tapping a tag
 * stores it as the activity's filter and reruns LoadTagsCoroutine on the IO dispatcher, which then
 * shows the matching notes. Closing clears the filter and returns to the first tab.
 */
package com.telravan.ainote

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Shows the tag filter dialog with the number of notes per tag. */
internal class ShowTagFilterDialog(
    private val activity: MainActivity,
    private val tags: List<String>
) {

    fun show() {
        val container = ScrollView(activity)
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 24, 32, 24)
        }
        container.addView(layout)
        for (tag in tags) {
            val count = activity.dbHelper.getAll(null).count {
                it.tags.split(",").map { t -> t.trim() }.any { t -> t.equals(tag, true) }
            }
            val tv = TextView(activity).apply {
                text = "$tag ($count)"; textSize = 16f; setPadding(16, 16, 16, 16)
                setTextColor(0xFF1A73E8.toInt())
                setOnClickListener {
                    // Set the filter before launching: LoadTagsCoroutine shows filtered notes only
                    // when currentTagFilter is non-empty, and otherwise would reopen this dialog.
                    activity.currentTagFilter = tag
                    activity.lifecycleScope.launch(Dispatchers.IO) {
                        LoadTagsCoroutine(activity, tags).run()
                    }
                }
            }
            layout.addView(tv)
        }
        // With no tags the loop adds nothing, so this hint is the only row.
        if (tags.isEmpty()) {
            layout.addView(TextView(activity).apply {
                text = "暂无标签，请在编辑笔记时添加标签"; setPadding(16, 16, 16, 16)
                setTextColor(0xFF999999.toInt())
            })
        }
        AlertDialog.Builder(activity)
            .setTitle("按标签筛选")
            .setView(container)
            .setNegativeButton("关闭") { _, _ ->
                activity.currentTagFilter = ""
                activity.isTagView = false
                activity.tabLayout.getTabAt(0)?.select()
            }
            .show()
    }
}
