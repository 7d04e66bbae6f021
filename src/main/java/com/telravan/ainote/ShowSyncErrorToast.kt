/*
 * Shows a short toast with the pull error text; a null error prints as "null".
 */
package com.telravan.ainote

import android.widget.Toast

internal fun showSyncErrorToast(activity: MainActivity, err: String?) {
    Toast.makeText(activity, "拉取失败:$err", Toast.LENGTH_SHORT).show()
}
