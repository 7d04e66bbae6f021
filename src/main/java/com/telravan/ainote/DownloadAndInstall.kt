/*
 * Downloads an APK over HTTP into the app's external files directory, then passes the file to
 * installDownloadedApk on the main thread. Each failure type reaches its own main-thread callback,
 * so catch order matters: the specific exceptions sit before the general Exception.
 */
package com.telravan.ainote

import java.io.File
import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The blocking download runs on the caller's dispatcher; only the callbacks switch to
 * Dispatchers.Main.
 */
suspend fun MainActivity.downloadAndInstall(url: String, versionName: String) {
    try {
        // Add cache-busting query param
        val bustUrl = if (url.contains("?")) {
            "$url&t=${System.currentTimeMillis()}"
        } else {
            "$url?t=${System.currentTimeMillis()}"
        }
        val connection = (URL(bustUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 120000  // 2 minutes
            // Disable keep-alive
            setRequestProperty("Connection", "close")
            setRequestProperty("Cache-Control", "no-cache")
            useCaches = false
        }
        // A second download of the same versionName overwrites this file.
        val file = File(getExternalFilesDir(null), "ainote-$versionName.apk")
        try {
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } finally {
            // The connection is released even when the copy throws.
            connection.disconnect()
        }

        withContext(Dispatchers.Main) {
            installDownloadedApk(file)
        }
    } catch (e: SocketTimeoutException) {
        withContext(Dispatchers.Main) { onDownloadTimeout() }
    } catch (e: ConnectException) {
        withContext(Dispatchers.Main) { onConnectFailed() }
    } catch (e: FileNotFoundException) {
        withContext(Dispatchers.Main) { onFileNotFound() }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { onDownloadError(e) }
    }
}
