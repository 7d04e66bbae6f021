/*
 * Each run shows the elapsed recording time on the voice button as mm:ss and schedules itself
 * again one second later.
 */
package com.telravan.ainote

// 录音计时器
class RecordingTimerTick : Runnable {
    override fun run() {
        val elapsed = ((System.currentTimeMillis() - MainActivity.recordStartTime) / 1000).toInt()
        // For example, 125 seconds gives m=2 and s=5, shown as 02:05.
        val m = elapsed / 60; val s = elapsed % 60
        MainActivity.btnVoice?.contentDescription = String.format("录音中 %02d:%02d", m, s)
        // Ticking stops once recordTimer is null, because nothing reschedules it.
        MainActivity.recordTimer?.postDelayed(this, 1000)
    }
}
