/*
 * Builds a vertical RadioGroup from labels and reads back the chosen index.
 */
package com.telravan.ainote

import android.content.Context
import android.widget.RadioButton
import android.widget.RadioGroup

object RadioGroupHelper {
    fun create(ctx: Context, options: Array<String>, checkedIdx: Int): RadioGroup {
        return RadioGroup(ctx).apply {
            orientation = RadioGroup.VERTICAL
            setPadding(0, 8, 0, 8)
            options.forEachIndexed { i, label ->
                addView(RadioButton(ctx).apply {
                    text = label
                    // Ids are 1000 plus the index, e.g. the third option gets 1002; an
                    // out-of-range checkedIdx leaves nothing checked.
                    id = 1000 + i
                    if (i == checkedIdx) isChecked = true
                })
            }
        }
    }

    fun getSelected(rg: RadioGroup): Int {
        val id = rg.checkedRadioButtonId
        // With no selection this returns 0, the same as the first option.
        return if (id == -1) 0 else rg.indexOfChild(rg.findViewById(id))
    }
}
