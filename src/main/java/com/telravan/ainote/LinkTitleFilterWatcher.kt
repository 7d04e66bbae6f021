/*
 * Filters a fixed list of link titles as the user types and shows the matches in a ListView,
 * building a fresh ArrayAdapter on every text change; the other two watcher callbacks do nothing.
 */
package com.telravan.ainote

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView

/** TextWatcher for link title filter — partial match */
class LinkTitleFilterWatcher(
    private val allTitles: List<String>,
    private val listView: ListView,
    private val layout: LinearLayout
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Case-insensitive substring match, so empty text keeps every title.
        val filtered = allTitles.filter { it.contains(s.toString(), ignoreCase = true) }
        listView.adapter = ArrayAdapter(
            layout.context,
            android.R.layout.simple_list_item_1,
            filtered
        )
    }
    override fun afterTextChanged(s: Editable?) {}
}
