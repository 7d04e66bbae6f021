/*
 * Builds a full-screen drawing screen entirely in code, with a horizontal toolbar of glyph buttons
 * and color swatches above a DoodleView that fills the remaining height. Toolbar callbacks update
 * the shared currentColor and currentWidth fields and forward them to the view. The launching
 * intent supplies the starting color and width, and optionally an output path. Confirming or
 * pressing back writes the view's bitmap as a PNG and returns its path through setResult. The
 * cancel button finishes without setting a result.
 */
package com.telravan.ainote

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageButton
import android.widget.LinearLayout
import java.io.File
import java.io.FileOutputStream

/**
 * 独立涂鸦画布
 */
class DoodleActivity : Activity() {

    companion object {
        const val REQ_DOODLE = 2001
        const val EXTRA_COLOR = "extra_color"
        const val EXTRA_WIDTH = "extra_width"
        /**
         * Key for a file path string; when it is missing, saveAndFinish falls back to an
         * attachments directory.
         */
        const val EXTRA_OUTPUT_PATH = "output_path"
    }

    private lateinit var doodleView: DoodleView
    private var currentColor = Color.BLACK
    /**
     * Matches the 5f fallback read from the intent; the toolbar presets replace it with 3, 6 or
     * 12.
     */
    private var currentWidth = 5f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.WHITE)

        // 工具栏
        val toolbar = createToolbar()
        root.addView(toolbar)

        // 涂鸦画布
        doodleView = DoodleView(this)
        // Height 0 with weight 1 gives the canvas all the vertical space left after the toolbar.
        root.addView(doodleView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0, 1f
        ))

        setContentView(root)

        // When the extras are absent this falls back to black and 5f, the same as the field
        // defaults.
        currentColor = intent.getIntExtra(EXTRA_COLOR, Color.BLACK)
        currentWidth = intent.getFloatExtra(EXTRA_WIDTH, 5f)
        doodleView.setColor(currentColor)
        doodleView.setWidth(currentWidth)
    }

    private fun createToolbar(): LinearLayout {
        val bar = LinearLayout(this)
        bar.orientation = LinearLayout.HORIZONTAL
        // The literal is a Long because it exceeds Int.MAX_VALUE; toInt keeps its 32 ARGB bits.
        bar.setBackgroundColor(0xFFF0F0F0.toInt())
        bar.setPadding(8, 8, 8, 8)
        bar.gravity = android.view.Gravity.CENTER_VERTICAL

        // 画笔
        bar.addView(makeToolButton("✏️") { doodleView.setMode(0) })
        // 橡皮
        bar.addView(makeToolButton("🧹") { doodleView.setMode(1) })

        val colors = intArrayOf(
            Color.BLACK, Color.RED, Color.BLUE, Color.GREEN,
            Color.parseColor("#FF6600"), Color.MAGENTA, Color.CYAN, Color.GRAY
        )
        // One swatch per entry, added in array order after the two mode buttons.
        for (c in colors) {
            bar.addView(makeColorButton(c))
        }

        // Each preset updates the field as well as the view, so the field always holds the last
        // width applied.
        bar.addView(makeToolButton("细") { currentWidth = 3f; doodleView.setWidth(currentWidth) })
        bar.addView(makeToolButton("中") { currentWidth = 6f; doodleView.setWidth(currentWidth) })
        bar.addView(makeToolButton("粗") { currentWidth = 12f; doodleView.setWidth(currentWidth) })
        bar.addView(makeToolButton("↩️") { doodleView.undo() })
        bar.addView(makeToolButton("🗑️") { doodleView.clear() })
        bar.addView(makeToolButton("✅") { saveAndFinish() })
        bar.addView(makeToolButton("❌") { finish() })

        return bar
    }

    private fun makeToolButton(text: String, onClick: () -> Unit): ImageButton {
        return ImageButton(this).apply {
            // Each glyph is drawn into a 40×40 bitmap, because ImageButton shows images rather
            // than text.
            setImageBitmap(textToBitmap(text, 40))
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(8, 4, 8, 4)
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(2, 0, 2, 0) }
        }
    }

    private fun makeColorButton(color: Int): android.view.View {
        val v = android.view.View(this)
        v.setBackgroundColor(color)
        // These sizes are raw pixels, not dp, so the swatches look smaller on denser screens.
        v.layoutParams = LinearLayout.LayoutParams(36, 36).apply { setMargins(3, 0, 3, 0) }
        val drawable = android.graphics.drawable.GradientDrawable()
        drawable.setColor(color)
        drawable.shape = android.graphics.drawable.GradientDrawable.OVAL
        drawable.setSize(36, 36)
        // This oval drawable replaces the solid color set above, so the swatch is drawn as a
        // circle.
        v.background = drawable
        v.setOnClickListener {
            currentColor = color
            doodleView.setColor(color)
            // Choosing a color also calls setMode(0), the same call the first toolbar button
            // makes.
            doodleView.setMode(0)
        }
        return v
    }

    private fun textToBitmap(text: String, size: Int): Bitmap {
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        paint.textSize = size * 0.6f
        paint.color = Color.DKGRAY
        paint.isFakeBoldText = true
        // ARGB_8888 starts fully transparent, so only the glyph shows over the button's
        // transparent background.
        val bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bm)
        val fm = paint.fontMetrics
        // The x position centers the measured text width, for example (40 - 20) / 2 = 10 for a 20
        // px wide glyph.
        canvas.drawText(text,
            (size - paint.measureText(text)) / 2f,
            (size - fm.ascent - fm.descent) / 2f - fm.ascent, paint)
        return bm
    }

    private fun saveAndFinish() {
        try {
            val outputPath = intent.getStringExtra(EXTRA_OUTPUT_PATH)
            val bmp = doodleView.getBitmap()
            if (outputPath != null) {
                // use closes the stream even if compress throws; PNG is lossless, so the quality
                // argument of 100 has no effect.
                FileOutputStream(outputPath).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                val result = Intent()
                result.putExtra("path", outputPath)
                setResult(RESULT_OK, result)
            } else {
                // 没有输出路径，保存到附件目录
                val dir = File(getExternalFilesDir(null), "attachments")
                dir.mkdirs()
                // The millisecond timestamp gives each save in this directory its own file name.
                val file = File(dir, "doodle_${System.currentTimeMillis()}.png")
                FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                val result = Intent()
                result.putExtra("path", file.absolutePath)
                // Both keys carry the same absolute path in this branch, while the explicit-path
                // branch sets only "path".
                result.putExtra("bitmap_path", file.absolutePath)
                setResult(RESULT_OK, result)
            }
            // This is reached only after a successful write, because any exception jumps to the
            // catch block first.
            bmp.recycle()
        } catch (e: Exception) {
            // Any failure while writing becomes RESULT_CANCELED, and finish() below still closes
            // the screen.
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    /**
     * Back saves instead of discarding, so the ❌ button is the only way to leave without writing a
     * file.
     */
    override fun onBackPressed() {
        // 返回时自动保存
        saveAndFinish()
    }
}
