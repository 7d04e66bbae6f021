package com.telravan.ainote

import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.RadioGroup
import android.widget.Switch

/**
 * Carries the dialog's widgets, preferences and option arrays so a single listener object can
 * forward them all when a choice is made.
 */
class MainActivityOnClickListener(
    val names: Array<String>,
    val group: RadioGroup,
    val preferences: SharedPreferences,
    val preferences1: SharedPreferences,
    val activity: MainActivity,
    val list: List<*>,
    val ints: IntArray,
    val names1: Array<String>,
    val group1: RadioGroup,
    val switch1: Switch,
    val switch2: Switch,
    val names2: Array<String>,
    val group2: RadioGroup,
    val ints1: IntArray,
    val group3: RadioGroup,
    val names3: Array<String>,
    val group4: RadioGroup
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // Arguments are passed in constructor order, followed by the dialog and the clicked index.
        MainActivity.handleDialogClick(names, group, preferences, preferences1, activity, list, ints, names1, group1, switch1, switch2, names2, group2, ints1, group3, names3, group4, di, i)
    }
}
