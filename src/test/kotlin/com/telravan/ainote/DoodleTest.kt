/*
 * Drives DoodleActivity by pressing its toolbar buttons by child index and dispatching synthetic
 * touch strokes, then decodes the saved PNG and checks single pixels. Native graphics mode is
 * needed so the drawing is really rasterised and can be read back.
 */
package com.telravan.ainote

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DoodleTest {

    /**
     * Each stroke is a DOWN, one MOVE at the midpoint and an UP, all with the same timestamp,
     * interpolated linearly between the two points.
     */
    private fun stroke(v: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        for ((action, f) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 1f)) {
            val e = MotionEvent.obtain(t, t, action, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, 0)
            v.dispatchTouchEvent(e)
            e.recycle()
        }
    }

    @Test
    fun drawUndoEraseAndSaveAsPng() {
        val activity = Robolectric.buildActivity(DoodleActivity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val bar = root.getChildAt(0) as ViewGroup
        val doodle = root.getChildAt(1) as DoodleView
        // Buttons are found by their position in the bar; the trailing comments give their labels.
        bar.getChildAt(12).performClick()            // 粗
        stroke(doodle, 20f, 100f, 200f, 100f)        // kept
        stroke(doodle, 250f, 20f, 250f, 250f)        // undone
        bar.getChildAt(13).performClick()            // ↩️
        bar.getChildAt(1).performClick()             // 🧹
        stroke(doodle, 150f, 80f, 150f, 120f)        // erases part of the first stroke
        bar.getChildAt(15).performClick()            // ✅

        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        val bytes = File(shadow.resultIntent.getStringExtra("path")!!).readBytes()
        val png = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // (60,100) lies on the kept thick horizontal stroke, left of the erased part.
        assertEquals(Color.BLACK, png.getPixel(60, 100))
        // x=250 is where the undone vertical stroke ran, so no ink is left there.
        assertEquals(Color.WHITE, png.getPixel(250, 150))
        // The eraser pass at x=150 cleared the first stroke at that point.
        assertEquals(Color.WHITE, png.getPixel(150, 100))
        // A point no stroke touched must stay the white background.
        assertEquals(Color.WHITE, png.getPixel(60, 200))
    }
}
