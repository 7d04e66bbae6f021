/*
 * Records finger strokes as paths, each paired with its own Paint. onDraw redraws all of them over
 * a white background, and getBitmap reuses the same render routine for export. A touch-down starts
 * a stroke with the pen settings current at that moment, so later setColor or setWidth calls
 * affect only new strokes.
 */
package com.telravan.ainote

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View

/** 涂鸦画布：手指画线，橡皮用白色覆盖，可撤销、清空并导出白底位图 */
class DoodleView(context: Context) : View(context) {

    private class Stroke(val path: Path, val paint: Paint)

    private val strokes = mutableListOf<Stroke>()
    private var current: Stroke? = null
    private var penColor = Color.BLACK
    private var penWidth = 5f
    /**
     * Mode 1 draws white as the eraser; any other value draws with penColor.
     */
    private var mode = 0

    fun setColor(color: Int) { penColor = color }

    fun setWidth(width: Float) { penWidth = width }

    /** 0 画笔，1 橡皮 */
    fun setMode(mode: Int) { this.mode = mode }

    /**
     * Undo drops the last stroke. For an eraser stroke this brings back what it covered.
     */
    fun undo() {
        if (strokes.isNotEmpty()) { strokes.removeAt(strokes.size - 1); invalidate() }
    }

    fun clear() { strokes.clear(); invalidate() }

    /** 白底的画面，尺寸取自视图；尚未布局时用屏幕尺寸 */
    fun getBitmap(): Bitmap {
        val w = if (width > 0) width else resources.displayMetrics.widthPixels
        val h = if (height > 0) height else resources.displayMetrics.heightPixels
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        render(Canvas(bmp))
        return bmp
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        render(canvas)
    }

    private fun render(canvas: Canvas) {
        // The white fill goes down first, so eraser strokes blend into the background both on
        // screen and in the exported bitmap.
        canvas.drawColor(Color.WHITE)
        for (s in strokes) canvas.drawPath(s.path, s.paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND
                    color = if (mode == 1) Color.WHITE else penColor
                    strokeWidth = penWidth
                }
                // The stroke joins the list on down, so it is drawn while moves are still
                // extending it.
                current = Stroke(Path().apply { moveTo(event.x, event.y) }, paint).also { strokes.add(it) }
            }
            MotionEvent.ACTION_MOVE -> current?.path?.lineTo(event.x, event.y)
            // Clearing current makes later moves without a new down do nothing.
            MotionEvent.ACTION_UP -> { current?.path?.lineTo(event.x, event.y); current = null }
            else -> return false
        }
        invalidate()
        return true
    }
}
