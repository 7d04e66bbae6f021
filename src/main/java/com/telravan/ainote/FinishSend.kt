/*
 * Shows the AI reply, reloads notes, clears isSending, then vibrates once for 200 ms at amplitude
 * 100.
 */
package com.telravan.ainote

import android.os.VibrationEffect
import android.os.Vibrator

fun MainActivity.finishSend(reply: String) { showAiReply(reply); loadNotes(); isSending = false
    // Vibration failures are ignored.
    try { getSystemService(Vibrator::class.java).vibrate(VibrationEffect.createOneShot(200, 100)) } catch (_: Exception) {} }
