/*
 * Builds and shows the new-version dialog. Pressing update starts downloadAndInstall on the IO
 * dispatcher in the activity's lifecycle scope, and a forced update makes the dialog
 * non-cancelable with no dismiss button.
 */
package com.telravan.ainote

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun showUpdateDialog(versionName: String?, changelog: String, forceUpdate: Boolean, activity: MainActivity, downloadUrl: String?): AlertDialog {
    val msg = "发现新版本 v$versionName\n${if (changelog.isNotEmpty()) changelog else ""}"
    // Both nullable arguments are force-unwrapped when the button is pressed, so the download URL
    // and version name must be non-null.
    val cb = DialogInterface.OnClickListener { _, _ -> activity.lifecycleScope.launch(Dispatchers.IO) { activity.downloadAndInstall(downloadUrl!!, versionName!!) } }
    return if (forceUpdate)
        AlertDialog.Builder(activity).setTitle("需要更新").setMessage(msg).setPositiveButton("立即更新", cb)
            .setCancelable(false).show()
    else
        AlertDialog.Builder(activity).setTitle("发现新版本").setMessage(msg).setPositiveButton("立即更新", cb)
            .setNegativeButton("稍后再说", null).show()
}
