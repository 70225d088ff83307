/*
 * Draws known text into bitmaps, sometimes rotates them, and checks what OcrEngine.recognize
 * returns. It covers line order, upside-down, turned and tilted pictures, a failing input and the
 * blur flag. It also checks thumb scaling. Each test goes through recognize, which initializes the
 * engine on the application context first, and through the picture and turn helpers in the
 * companion object. MainActivityTest reuses picture as well.
 */
package com.calvafen.contentbox.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OcrEngineTest {

    /**
     * init is called before every recognition, and readiness is asserted first so a model that
     * fails to load shows up here rather than as wrong text.
     */
    private fun recognize(bmp: Bitmap): OcrEngine.Result {
        OcrEngine.init(RuntimeEnvironment.getApplication())
        assertTrue(OcrEngine.isReady())
        return OcrEngine.recognize(bmp)
    }

    private fun texts(r: OcrEngine.Result) = r.lines.map { it.text.trim() }

    @Test
    fun readsLinesTopFirst() {
        assertEquals(listOf("Hello World 2026", "Invoice 4711"), texts(recognize(picture(48f, 720, "Hello World 2026", "Invoice 4711"))))
    }

    @Test
    fun failureComesBackAsError() {
        // The bitmap is recycled before use, so recognition must fail; the test expects that
        // failure as an error in the result with no lines.
        val bmp = picture(48f, 720, "Hello").apply { recycle() }
        val r = recognize(bmp)
        assertNotNull(r.error)
        assertTrue(r.lines.isEmpty())
    }

    @Test
    fun upsideDownPictureReads() {
        // The 180° line check turns each line, so the lines come top first as the turned picture has them.
        val r = recognize(turn(picture(88f, 1100, "Hello World 2026", "Invoice 4711"), 180f))
        assertEquals(listOf("Invoice 4711", "Hello World 2026"), texts(r))
    }

    @Test
    fun turnedPictureReadsAndIsSharp() {
        val r = recognize(turn(picture(48f, 560, "Parcel 5832 to Berlin", "Paid 42.50 EUR"), 90f))
        assertTrue(texts(r).containsAll(listOf("Parcel 5832 to Berlin", "Paid 42.50 EUR")))
        // The 90° turn must not mark the picture as blurry.
        assertFalse(r.blurry)
    }

    @Test
    fun tiltedCloseLinesReadApart() {
        // Each line's box takes only its own pixels, not the other line's inside its bounding range.
        val r = recognize(turn(picture(48f, 720, "Parcel 5832 to Berlin", "Paid 42.50 EUR"), -20f))
        assertEquals(listOf("Parcel 5832 to Berlin", "Paid 42.50 EUR"), texts(r))
    }

    @Test
    fun thumbShrinksLargeAndKeepsSmall() {
        // 1600x800 scaled to a 320 limit gives 320x160, which keeps the 2:1 ratio.
        val big = OcrEngine.thumb(Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888), 320)
        assertEquals(320, big.width)
        assertEquals(160, big.height)
        val small = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        // A picture already within the limit comes back as the same instance, not a copy.
        assertSame(small, OcrEngine.thumb(small, 320))
    }

    companion object {
        /** A white picture [width] wide with each line drawn in black at [size], one under the other. */
        fun picture(size: Float, width: Int, vararg lines: String): Bitmap {
            // Line spacing is 1.8 times the text size, so size 48 gives a step of 86.4 pixels.
            val step = size * 1.8f
            // Height is a 120-pixel margin plus one step per line; two lines at size 48 give 120 +
            // 172 = 292.
            val bmp = Bitmap.createBitmap(width, 120 + (step * lines.size).toInt(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.drawColor(Color.WHITE)
            val paint = Paint().apply { color = Color.BLACK; textSize = size; isAntiAlias = true }
            // x is the left edge and y is the baseline, so the first baseline sits at 60 + size
            // (108 for size 48) and each later line is one step lower.
            lines.forEachIndexed { i, s -> canvas.drawText(s, 40f, 60f + size + step * i, paint) }
            return bmp
        }

        /**
         * Rotates about the origin with filtering; createBitmap sizes the result to the rotated
         * bounds, so a 90° turn swaps width and height.
         */
        fun turn(src: Bitmap, deg: Float): Bitmap =
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, Matrix().apply { postRotate(deg) }, true)
    }
}
