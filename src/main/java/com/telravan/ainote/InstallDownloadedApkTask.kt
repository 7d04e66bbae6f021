/*
 * Shows a short toast, then hands the APK to the system installer through a content URI from the
 * app's FileProvider.
 */
package com.telravan.ainote

import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

/** 下载完成后拉起系统安装器 ACTION_VIEW. */
class InstallDownloadedApkTask(
    private val activity: MainActivity,
    private val apkFile: File
) {
    fun run() {
        Toast.makeText(activity, "下载完成,正在安装...", Toast.LENGTH_SHORT).show()
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // getUriForFile throws IllegalArgumentException if this authority or the file's path
            // isn't configured for the provider.
            val uri = FileProvider.getUriForFile(activity, "com.telravan.ainote.fileprovider", apkFile)
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read-permission flag lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(intent)
    }
}
