/*
 * Adds the camera, voice-recording and doodle tools to MainActivity as extension functions.
 * setupMediaTools binds the buttons through a registration callback supplied by the caller.
 * capturePhoto and the doodle button start activities for a result, and handleMediaResult claims
 * those request codes to make a photo note, run text recognition or save a doodle note. The voice
 * button toggles: the first press starts a MediaRecorder writing into attachments, and the second
 * stops it and tries speech recognition before saving a note. The pending photo file, the recorder
 * and the voice file live in file-level variables shared by these calls.
 */
package com.telravan.ainote

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * These request codes let handleMediaResult recognise its own results; the doodle code comes from
 * DoodleActivity.
 */
private const val REQ_PHOTO = 3001
private const val REQ_OCR = 3002
/**
 * Holds the file handed to the camera until its result arrives.
 */
private var pendingPhoto: File? = null
private var recorder: MediaRecorder? = null
private var voiceFile: File? = null

/**
 * Files go into an attachments folder under the app's external files directory, created on demand.
 */
private fun MainActivity.attachmentFile(name: String) =
    File(File(getExternalFilesDir(null), "attachments").apply { mkdirs() }, name)

/** 没有权限时申请,用户授权后再点一次 */
private fun MainActivity.hasPermission(p: String) =
    (checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED).also { if (!it) requestPermissions(arrayOf(p), 0) }

/**
 * Each call pairs a view id with its click action.
 */
internal fun MainActivity.setupMediaTools(on: (Int, (View) -> Unit) -> Unit) {
    on(R.id.btnQuick) { capturePhoto(REQ_PHOTO) }
    on(R.id.btnCamera) { capturePhoto(REQ_OCR) }
    on(R.id.btnVoice) { toggleRecording(it) }
    on(R.id.btnDrawing) { startActivityForResult(Intent(this, DoodleActivity::class.java), DoodleActivity.REQ_DOODLE) }
}

/** 相机拍照写入 attachments/photo_<ts>.jpg (btnQuick 存为图片笔记, btnCamera 做文字识别) */
private fun MainActivity.capturePhoto(req: Int) {
    if (!hasPermission(Manifest.permission.CAMERA)) return
    // The timestamped name keeps photos distinct. The file is remembered before the camera is
    // launched.
    val f = attachmentFile("photo_${System.currentTimeMillis()}.jpg").also { pendingPhoto = it }
    // A FileProvider content URI with a write grant lets the camera app write into the app's file.
    startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.telravan.ainote.fileprovider", f))
        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), req)
}

internal fun MainActivity.handleMediaResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Other request codes return false so the caller can try other handlers. Cancelled results are
    // consumed with nothing done.
    if (requestCode != REQ_PHOTO && requestCode != REQ_OCR && requestCode != DoodleActivity.REQ_DOODLE) return false
    if (resultCode != Activity.RESULT_OK) return true
    if (requestCode == DoodleActivity.REQ_DOODLE) { data?.getStringExtra("path")?.let { saveDoodleNote(it) }; return true }
    val f = pendingPhoto ?: return true
    // 相机应用只回传缩略图时,把 "data" 写进文件
    if (f.length() == 0L) (data?.extras?.get("data") as? Bitmap)?.let { b -> FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    // If the file is still empty, neither a full image nor a thumbnail arrived, so nothing is
    // saved.
    if (f.length() == 0L) return true
    // A photo note uploads on the IO dispatcher. For OCR the file is decoded and deleted, and only
    // the bitmap is passed on.
    if (requestCode == REQ_PHOTO) lifecycleScope.launch(Dispatchers.IO) { uploadPhotoNote(this@handleMediaResult, f) }
    else f.inputStream().use { BitmapFactory.decodeStream(it) }?.let { b -> f.delete(); lifecycleScope.launch { recognizeImage(this@handleMediaResult, b) } }
    return true
}

private fun MainActivity.saveDoodleNote(path: String) = lifecycleScope.launch(Dispatchers.IO) {
    val n = Note(title = "手绘笔记", content = "[手绘]", category = currentCategory ?: "inbox", attachmentPath = path)
    val lid = dbHelper.insert(n)
    // The note is inserted locally first. When logged in, the server note is created, its id is
    // stored as the syncId and the attachment is uploaded against it; a failed create leaves the
    // note local only.
    if (apiClient.isLoggedIn()) apiClient.createNote(n.toRequest()).getOrNull()?.let {
        dbHelper.updateSyncId(lid, it.id); apiClient.uploadAttachment(path, it.id)
    }
    notifyHandwritingSaved(this@saveDoodleNote)
}

// ===== 录音 =====

private fun MainActivity.toggleRecording(v: View) {
    // A null recorder means recording is idle, so this press starts recording; otherwise it stops
    // the recording.
    val r = recorder
    if (r == null) {
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) return
        val f = attachmentFile("voice_${System.currentTimeMillis()}.m4a")
        // Source, format and encoder are set before the output file, followed by prepare and
        // start.
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC); setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC); setOutputFile(f.path); prepare(); start()
        }
        voiceFile = f
        MainActivity.recordStartTime = System.currentTimeMillis()
        MainActivity.btnVoice = v
        // The timer tick is posted on the main looper; stopping removes all its callbacks.
        MainActivity.recordTimer = Handler(Looper.getMainLooper()).also { it.post(RecordingTimerTick()) }
        Toast.makeText(this, "开始录音,再点一次结束", Toast.LENGTH_SHORT).show()
        return
    }
    // stop is wrapped so that an exception it throws does not skip release.
    runCatching { r.stop() }; r.release(); recorder = null
    MainActivity.recordTimer?.removeCallbacksAndMessages(null); MainActivity.recordTimer = null; MainActivity.btnVoice = null
    v.contentDescription = "录音"
    val f = voiceFile ?: return
    // The duration is in whole seconds, so 4.9 s gives 4.
    val dur = ((System.currentTimeMillis() - MainActivity.recordStartTime) / 1000).toInt()
    // Without a speech recognizer, the recording is saved without text.
    if (!SpeechRecognizer.isRecognitionAvailable(this)) {
        lifecycleScope.launch(Dispatchers.IO) { saveRecordingNoteWithoutSpeech(dur, this@toggleRecording, f.name, f.path) }
        return
    }
    val sr = SpeechRecognizer.createSpeechRecognizer(this)
    // Runs from either the results or the error callback. It destroys the recognizer, then saves a
    // plain recording note when the text is empty, or a voice note with the text otherwise.
    fun done(text: String?) {
        sr.destroy()
        lifecycleScope.launch(Dispatchers.IO) {
            if (text.isNullOrEmpty()) saveRecordingNote(dur, this@toggleRecording, f.name, f.path)
            else saveVoiceNote(text, dur.toString(), this@toggleRecording, f.name, f.path)
        }
    }
    sr.setRecognitionListener(object : RecognitionListener {
        // Only the first, top-ranked hypothesis is used.
        override fun onResults(results: Bundle?) = done(results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull())
        override fun onError(error: Int) = done(null)
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    })
    // 识别刚录下的文件
    sr.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
        .apply { if (f.exists()) putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)) })
}
