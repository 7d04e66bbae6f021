/*
 * Installs a default handler for uncaught exceptions that logs the exception to Logcat, saves the
 * same text to a file, and then kills the process.
 */
package com.telravan.ainote

import android.app.Application
import android.util.Log
import java.io.File

/**
 * 崩溃日志 Application
 * 在进程崩溃前捕获异常，写入外部文件目录下的 crash.log
 */
class CrashApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Thread.setDefaultUncaughtExceptionHandler { _, e ->
            // 记录异常和堆栈
            val log = StringBuilder()
            log.append("Crash: ${e.javaClass.name}: ${e.message}\n\n")
            // The trace is cut after the line that pushes the text past 3000 characters.
            for (it in e.stackTrace) { log.append("  at $it\n"); if (log.length > 3000) break }
            Log.e("AINOTE_CRASH", log.toString())
            
            // 写到 App 外部文件目录
            try {
                val dir = getExternalFilesDir(null)
                if (dir != null) {
                    val f = File(dir, "crash.log")
                    // writeText overwrites the file, so only the latest crash is kept.
                    f.writeText(log.toString())
                }
            } catch (_: Exception) {}
            
            // 杀进程
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }
}
