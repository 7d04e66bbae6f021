/*
 * Collects the settings dialog's widgets, option arrays and both preference stores, so that a
 * dialog button press can pass all of them, along with the dialog and the pressed button, to the
 * activity's shared handleDialogClick.
 */
package com.telravan.ainote

import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.RadioGroup
import android.widget.Switch

class MainActivityOnClickListener(
    val themeNames: Array<String>,
    val themeGroup: RadioGroup,
    val oldSettings: SharedPreferences,
    val settings: SharedPreferences,
    val activity: MainActivity,
    val customCategories: List<*>,
    val themeColors: IntArray,
    val sizeNames: Array<String>,
    val sizeGroup: RadioGroup,
    val lockSwitch: Switch,
    val cloudSwitch: Switch,
    val swipeNames: Array<String>,
    val swipeGroup: RadioGroup,
    val trashDays: IntArray,
    val trashGroup: RadioGroup,
    val sortNames: Array<String>,
    val sortGroup: RadioGroup
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The argument order must match handleDialogClick's parameters, because several of them
        // share types (string arrays, radio groups, switches) and the compiler cannot catch a
        // swap.
        MainActivity.handleDialogClick(themeNames, themeGroup, oldSettings, settings, activity, customCategories, themeColors,
            sizeNames, sizeGroup, lockSwitch, cloudSwitch, swipeNames, swipeGroup, trashDays, trashGroup, sortNames, sortGroup, dialog, which)
    }
}
