/*
 * Checks end to end that a shared PNG shows its drawn text in MainActivity, and that a launch
 * without a share shows the fallback message.
 */
package com.calvafen.contentbox

import android.graphics.Bitmap
import com.calvafen.contentbox.ocr.OcrEngineTest.Companion.picture
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule val folder = TemporaryFolder()

    @Test
    fun showsTheTextOfASharedPicture() {
        val file = File(folder.root, "shared.png")
        file.outputStream().use { picture(48f, 720, "Hello World 2026", "Invoice 4711").compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Start.open shares the file, then idles the main looper until the text fills; the
        // expected string is the drawn lines joined by a newline.
        assertEquals("Hello World 2026\nInvoice 4711", Start.open(file).text.text.toString())
        // A null file opens from the launcher with no EXTRA_STREAM, so the activity stops before
        // decoding.
        assertEquals("No picture was shared.", Start.open(null).text.text.toString())
    }
}
