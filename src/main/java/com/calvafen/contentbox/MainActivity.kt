/*
 * Takes a picture shared through ACTION_SEND, decodes it and shows a thumbnail above a text view
 * in a vertical layout. It then runs OCR on a background thread and posts the recognized lines, or
 * the engine's error, back to the text view. If no picture arrived or it could not be decoded, a
 * message goes into the same view instead. The view is public so callers can poll it until it is
 * non-empty.
 */
package com.calvafen.contentbox

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.calvafen.contentbox.ocr.OcrEngine

/** 启动页：收下分享来的图片，显示缩略图，下方逐行显示 OcrEngine 认出的文字。 */
class MainActivity : Activity() {

    /**
     * Callers such as the tests read this after onCreate and wait until it holds a message or the
     * OCR result.
     */
    lateinit var text: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val image = ImageView(this)
        text = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(image); addView(text)
        })
        @Suppress("DEPRECATION")
        val uri = if (intent?.action == Intent.ACTION_SEND) intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) else null
        if (uri == null) { text.text = "No picture was shared."; return }
        // A thrown exception, a null stream and a failed decode all end here as a null bitmap,
        // which the next check turns into a message.
        val bmp = try { contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
        if (bmp == null) { text.text = "The picture could not be read."; return }
        image.setImageBitmap(OcrEngine.thumb(bmp))
        // 模型加载与识别都在后台线程，结果回主线程显示
        Thread {
            OcrEngine.init(this)
            val r = OcrEngine.recognize(bmp)
            // An error message wins over any lines; otherwise lines are joined with newlines, so
            // "Hello World 2026" and "Invoice 4711" show as two lines.
            val shown = r.error ?: r.lines.joinToString("\n") { it.text }
            runOnUiThread { text.text = shown }
        }.start()
    }
}
