/*
 * Draws text into a bitmap at run time and checks what ocrImage returns for it, with a
 * MainActivity passed as the second argument. A picture with black text on white must give back
 * exactly that text. A blank picture must give a result that starts with the 失败: prefix.
 * Stubs.startAll runs before each test, ahead of building the activity.
 */
package com.telravan.ainote

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OcrImageTest {
    @Before fun setUp() = Stubs.startAll()

    private fun picture(text: String) = Bitmap.createBitmap(900, 220, Bitmap.Config.ARGB_8888).also {
        val c = Canvas(it); c.drawColor(Color.WHITE)
        c.drawText(text, 40f, 150f, Paint().apply { color = Color.BLACK; textSize = 110f; isAntiAlias = true })
    }

    @Test fun textOfAPictureComesBackAndABlankOneGivesTheError() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("HELLO 42", runBlocking { ocrImage(picture("HELLO 42"), activity) })
        assertTrue(runBlocking { ocrImage(picture(""), activity) }.startsWith("失败:"))
    }
}
