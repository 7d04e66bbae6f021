package com.telravan.ainote

import android.app.Activity

/**
 * Helper for saveAndFinish: wait for upload job to complete then finish.
 */
internal suspend fun finishAfterUpload(job: kotlinx.coroutines.Job, activity: NoteEditorActivity) {
    try {
        // Any failure of the joined job is ignored; the activity finishes either way.
        job.join()
    } catch (e: Exception) {
    }
    android.util.Log.d("AiNote", "saveAndFinish: upload job done, finishing")
    // RESULT_OK is set even when the upload failed.
    activity.setResult(Activity.RESULT_OK)
    activity.finish()
}
