/*
 * Writes every note as a Markdown entry into a zip named by the current day under the export
 * directory. It then opens a share chooser for the zip through a FileProvider URI. A second export
 * on the same day overwrites the earlier zip.
 */
package com.telravan.ainote

import android.content.Intent
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import androidx.core.content.FileProvider

fun MainActivity.exportAllNotesShare(all: List<Note>) {
    val exportDir = File(getExternalFilesDir(null), "export")
    exportDir.mkdirs()
    val zipFile = File(exportDir, "ainote_export_${SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date())}.zip")
    
    ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
        val names = HashSet<String>()
        for (n in all) {
            // Notes with the same title, such as two untitled ones, get "_2", "_3"... so each entry
            // name is new to the zip.
            val base = n.title.replace("/", "_")
            // Slashes are replaced because a zip entry name treats "/" as a folder separator.
            var name = "$base.md"
            var i = 1
            while (!names.add(name)) name = "${base}_${++i}.md"
            val entry = ZipEntry(name)
            zos.putNextEntry(entry)
            // Each entry holds a title heading, a blank line, then the content, written as UTF-8.
            zos.write("# ${n.title}\n\n${n.content}\n".toByteArray())
            zos.closeEntry()
        }
    }
    
    val uri = FileProvider.getUriForFile(this, "com.telravan.ainote.fileprovider", zipFile)
    startActivity(Intent.createChooser(
        Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "AI笔记导出 (${all.size}条)")
            // Lets the chosen app read the zip through the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, "导出"
    ))
}
