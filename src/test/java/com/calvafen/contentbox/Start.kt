package com.calvafen.contentbox

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import java.io.File
import java.net.URLConnection
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in Robolectric, its host here, on the picture that -Dpicture names: shares it to
 * MainActivity as the system's share sheet would, prints the text that the activity shows and
 * writes a PNG of its window next to the picture. `mvn -q test -Dtest=Start -Dpicture=FILE`
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val picture = File(System.getProperty("picture") ?: error("name a picture with -Dpicture=FILE")).absoluteFile
        val activity = open(picture)
        println(activity.text.text)
        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        val file = File(picture.parentFile, picture.nameWithoutExtension + "-screen.png")
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }

    companion object {
        /** Opens MainActivity with [picture] shared to it, or from the launcher when null, and waits for its text. */
        fun open(picture: File?): MainActivity {
            val intent = if (picture == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_SEND)
                .setType(URLConnection.guessContentTypeFromName(picture.name) ?: "image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            val deadline = System.currentTimeMillis() + 180_000
            while (activity.text.text.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
            }
            return activity
        }
    }
}
