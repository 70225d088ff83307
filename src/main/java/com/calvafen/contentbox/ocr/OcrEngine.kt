/*
 * Runs on-device text recognition over a Bitmap with three ONNX Runtime sessions: a DBNet-style
 * detector, a 0°/180° orientation classifier and a CTC line recognizer. init must run once before
 * recognize, because it creates the shared environment, the sessions and the character dictionary
 * that later calls read. For each image rotation it tries, recognize merges boxes from two
 * detector scales, plus split-band passes on tall images. It then crops and straightens every box
 * and recognizes it, with an enhanced second attempt when the score is low. The rotation with the
 * most non-punctuation characters wins, and its lines come back in reading order with confidence
 * flags, a sharpness estimate and detection counts.
 */
package com.calvafen.contentbox.ocr

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import java.nio.FloatBuffer
import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 完全本地 OCR：PP-OCRv4 检测(DBNet) + 方向分类 + 识别(CTC)，跑在 ONNX-runtime 上，无网络。
 * 文本框是 4 点四边形（支持倾斜/透视文字）。检测两档分辨率合并，少漏行。
 * 识别分两趟：高置信直接出；低置信再做一次自适应增强重识别，取分高的——只对难的几行多花点时间。
 * recognize 捕获全部异常，失败返回带 error 的空结果。
 */
object OcrEngine {

    /**
     * These stay null until init runs. detect and recOne throw when their session is missing,
     * while needRotate180 treats a missing classifier as no rotation.
     */
    private var detSession: OrtSession? = null
    private var clsSession: OrtSession? = null
    private var recSession: OrtSession? = null
    private lateinit var env: OrtEnvironment
    /**
     * Index 0 is the CTC blank and the last entry is a space. recOne maps argmax class indices
     * straight into this list.
     */
    private var dict: List<String> = emptyList()

    /**
     * Volatile so that a thread polling isReady sees the flag only after init has assigned the
     * sessions and dict.
     */
    @Volatile private var ready = false
    fun isReady() = ready

    /** 一次识别的结果。lowConfidence=有识别分偏低被丢弃的框；allRecs=每个文本框的识别分与是否采信 */
    data class Result(
        val lines: List<Line>,
        val lowConfidence: Boolean,
        val elapsedMs: Long,
        val error: String? = null,
        val allRecs: List<RecItem> = emptyList(),
        val sharpness: Float = 999f,
        val retried: Boolean = false,
        val detA: Int = 0,
        val detB: Int = 0,
    ) {
        /** 原图是否偏糊（拍照手抖/失焦） */
        val blurry: Boolean get() = sharpness < BLUR_THRESHOLD
    }
    /**
     * kept is true when score ≥ REC_MIN. Any item with kept=false makes Result.lowConfidence true.
     */
    data class RecItem(val text: String, val score: Float, val kept: Boolean)

    /** 一行文字：识别文本 + 均分 + 检测到的 4 点四边形（原图坐标） */
    data class Line(val text: String, val score: Float, val box: FloatArray) {
        /**
         * The centre is the average of the four corners. recognize sorts lines by cy and then cx
         * to get top-to-bottom, left-to-right order.
         */
        val cx get() = (box[0] + box[2] + box[4] + box[6]) / 4f
        val cy get() = (box[1] + box[3] + box[5] + box[7]) / 4f
    }

    /**
     * Synchronized together with the ready check, so concurrent callers create the sessions only
     * once and any later call returns immediately.
     */
    @Synchronized
    fun init(context: Context) {
        if (ready) return
        env = OrtEnvironment.getEnvironment()
        detSession = env.createSession(asset(context, "ocr/ch_PP-OCRv4_det_infer.onnx"), opts(4))
        clsSession = env.createSession(asset(context, "ocr/ch_ppocr_mobile_v2.0_cls_infer.onnx"), opts(2))
        recSession = env.createSession(asset(context, "ocr/ch_PP-OCRv4_rec_infer.onnx"), opts(4))
        // The recognizer model carries its label list in custom metadata under "character", one
        // label per line. When that entry is absent, labels ends up empty and dict holds only the
        // blank and the space.
        val meta = recSession?.metadata?.customMetadata?.get("character") ?: ""
        val labels = meta.split("\r\n", "\n", "\r").toMutableList()
        // A trailing newline leaves an empty last entry. Dropping it keeps the appended space at
        // the index directly after the real labels.
        if (labels.isNotEmpty() && labels.last().isEmpty()) labels.removeAt(labels.size - 1)
        // Worked example: metadata "a\nb\n" gives labels [a, b], so dict = [blank, a, b, " "] and
        // class 3 decodes to a space.
        dict = listOf("blank") + labels + " "
        ready = true
    }

    private fun opts(n: Int) = OrtSession.SessionOptions().apply { setIntraOpNumThreads(n) }

    private fun asset(context: Context, path: String): ByteArray =
        context.assets.open(path).use { it.readBytes() }

    /**
     * skipRots=true：只跑 0° 一趟。
     * 默认四个方向都试，取文字信号最强的那个；认出的文字够多就提前停。
     */
    @JvmOverloads
    fun recognize(src: Bitmap, skipRots: Boolean = false): Result {
        val t0 = System.currentTimeMillis()
        return try {
            // Rotations are tried in this order. The comparison below uses a strict >, so an
            // earlier rotation wins any tie. Since bestScore starts at -1 and a score is never
            // negative, the first rotation is always recorded.
            val rots = if (skipRots) floatArrayOf(0f) else floatArrayOf(0f, 180f, 90f, 270f)
            var bestLines: List<Line>? = null
            var bestAll: ArrayList<RecItem>? = null
            var bestScore = -1
            var bestDetA = 0; var bestDetB = 0; var bestUnion = 0
            var bestImg: Bitmap = src
            for (rot in rots) {
                // Each rotated copy is a new bitmap, so boxes found on it are in its own
                // coordinate frame. bestImg keeps that frame for sharpnessOf.
                val img = if (rot == 0f) src else rot(src, rot)
                // With forceShort, the short side is scaled to exactly 736 even when the image is
                // larger. The 1408 pass only enlarges images whose short side is below 1408.
                val a = detect(img, 736, true)   // 标准档
                val b = detect(img, 1408, false) // 更大档
                // 竖长条补检：上下两半（带 5% 重叠）各放大 1.5 倍再检，框坐标映回原图
                var extra: List<FloatArray> = emptyList()
                // Only images more than twice as tall as wide get the band pass. Example: a
                // 1000×3000 image gives half 1500 and over 150, so the bands start at rows 0 and
                // 1350 and share about 300 rows. A line crossing the middle then stays whole in at
                // least one band.
                if (img.height > img.width * 2) {
                    val half = img.height / 2
                    val over = (img.height * 0.05f).toInt()
                    for (band in listOf(0 until (half + over), (half - over) until img.height)) {
                        if (band.first < 0 || band.last > img.height || band.isEmpty()) continue
                        val part = Bitmap.createBitmap(img, 0, band.first, img.width, band.last - band.first)
                        val f = 1.5f
                        val scaled = Bitmap.createBitmap(part, 0, 0, part.width, part.height, Matrix().apply { postScale(f, f) }, true)
                        // Box coordinates from the enlarged band are divided by 1.5 and shifted
                        // down by the band's top row, which puts them back in img coordinates.
                        extra = extra + detect(scaled, 736, false).map { p ->
                            floatArrayOf(p[0] / f, p[1] / f + band.first, p[2] / f, p[3] / f + band.first,
                                p[4] / f, p[5] / f + band.first, p[6] / f, p[7] / f + band.first)
                        }
                    }
                }
                // Order matters here: every box from a is kept, then the non-overlapping boxes
                // from b, then the extra boxes that overlap none of those.
                val dets = unionBoxes(unionBoxes(a, b), extra)
                val r = recognizeBoxes(img, dets)
                val s = contentScore(r.first)
                if (s > bestScore) {
                    bestDetA = a.size; bestDetB = b.size; bestUnion = dets.size; bestImg = img; bestLines = r.first; bestAll = r.second; bestScore = s
                }
                // contentScore counts only letters, digits and ideographs, so a rotation that
                // already reads eight real characters ends the search.
                if (s >= 8) break   // 已认出够多真实文字，后续方向不用试
            }
            // This fallback runs only if no rotation was recorded. Recognizing an empty box list
            // yields an empty line list.
            val lines = bestLines ?: recognizeBoxes(src, emptyList()).first
            val all = bestAll ?: arrayListOf()
            val sorted = lines.sortedWith(compareBy({ it.cy }, { it.cx }))
            // True when any non-blank recognition scored below REC_MIN and was discarded.
            val low = all.any { !it.kept }
            val sharp = sharpnessOf(bestImg, sorted)
            // retried is true when, for the winning rotation, the larger detection scale or the
            // band pass added boxes beyond the standard pass.
            Result(sorted, low, System.currentTimeMillis() - t0, allRecs = all, sharpness = sharp,
                retried = bestUnion > bestDetA, detA = bestDetA, detB = bestDetB)
        } catch (e: Throwable) {
            // Any failure becomes an empty result carrying the message; calling before init, for
            // example, gives "det not init". sharpness keeps its default of 999, so this result is
            // not flagged blurry.
            Result(emptyList(), false, System.currentTimeMillis() - t0, e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * For 90° and 270° the rotated bitmap's width and height swap.
     */
    private fun rot(src: Bitmap, deg: Float): Bitmap {
        val m = Matrix().apply { postRotate(deg) }
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
    }

    /** 方向择优用的「真实文字量」：标点/符号/空白不算——
     *  避免一张标点密集、却方向读得一塌糊涂的图赢过文字更完整的候选。 */
    private fun contentScore(ls: List<Line>) = ls.sumOf { it.text.replace(Regex("[\\p{P}\\p{S}\\s]"), "").length }

    /**
     * 对一组检测框逐个裁剪 + 方向分类 + 识别（低分框再增强重识一次）。
     * 返回采信的行，以及所有非空识别结果。
     */
    private fun recognizeBoxes(workSrc: Bitmap, boxes: List<FloatArray>): Pair<List<Line>, ArrayList<RecItem>> {
        // Boxes are processed in the given order. A box is dropped from both lists when its crop
        // fails, is under 6 px on a side, or reads blank, so all can be shorter than boxes.
        val lines = ArrayList<Line>(boxes.size)
        val all = ArrayList<RecItem>(boxes.size)
        for (box in boxes) {
            val crop = cropByBox(workSrc, box) ?: continue
            if (crop.width < 6 || crop.height < 6) continue
            var strip = crop
            // Example: a 20×100 crop (ratio 0.2) becomes 100×20 before the classifier and
            // recognizer, which both take horizontal strips.
            if (strip.width.toFloat() / strip.height < 0.5f) { // 竖条先转成横条，再交给 cls 判是否要转正
                val m = Matrix().apply { postRotate(-90f) }
                strip = Bitmap.createBitmap(strip, 0, 0, strip.width, strip.height, m, true)
            }
            if (needRotate180(strip)) {
                val m = Matrix().apply { postRotate(180f) }
                strip = Bitmap.createBitmap(strip, 0, 0, strip.width, strip.height, m, true)
            }
            val r = recBest(strip)
            if (r.first.isBlank()) continue
            // The score here is already the better one from recBest's retry. Reads below 0.5
            // appear only in all.
            val kept = r.second >= REC_MIN
            all.add(RecItem(r.first, r.second, kept))
            if (kept) lines.add(Line(r.first, r.second, box))
        }
        return lines to all
    }

    /** 两路检测结果合并：互不重叠的框都保留，重叠（IoU ≥ 0.5）的去重 */
    private fun unionBoxes(a: List<FloatArray>, b: List<FloatArray>): List<FloatArray> {
        val out = ArrayList<FloatArray>(a.size + b.size)
        out.addAll(a)
        // Each new box is compared with everything already in out, including b boxes added
        // earlier, so duplicates within b are removed too. Duplicates inside a are kept.
        for (nb in b) if (out.none { bboxIou(it, nb) >= 0.5f }) out.add(nb)
        return out
    }

    /**
     * IoU is taken over the axis-aligned bounds of each quadrilateral, not over the rotated
     * shapes. Example: [0,0]-[10,10] and [5,0]-[15,10] intersect in 50 with a union of 150, giving
     * IoU 0.33, so unionBoxes keeps both.
     */
    private fun bboxIou(p: FloatArray, q: FloatArray): Float {
        fun aabb(p: FloatArray): FloatArray {
            val xs = floatArrayOf(p[0], p[2], p[4], p[6])
            val ys = floatArrayOf(p[1], p[3], p[5], p[7])
            return floatArrayOf(xs.min(), ys.min(), xs.max(), ys.max())
        }
        val a = aabb(p); val b = aabb(q)
        val iw = min(a[2], b[2]) - max(a[0], b[0])
        val ih = min(a[3], b[3]) - max(a[1], b[1])
        // Bounds that touch or do not overlap give 0 without computing a union.
        if (iw <= 0 || ih <= 0) return 0f
        val inter = iw * ih
        return inter / ((a[2] - a[0]) * (a[3] - a[1]) + (b[2] - b[0]) * (b[3] - b[1]) - inter)
    }

    /** 识别分低就对增强后的文本框再识别一次，取分更高的。难框多花一次识别，轻松框不碰 */
    private fun recBest(strip: Bitmap): Pair<String, Float> {
        val first = recOne(strip)
        // A blank first read is returned as is, and recognizeBoxes then drops it.
        if (first.second >= REC_GOOD || first.first.isBlank()) return first
        val enh = enhance(strip)
        // enhance hands back the same object when it skipped the work (under 8 px) or failed. This
        // identity check avoids a second, identical recognizer run.
        if (enh === strip) return first
        val second = recOne(enh)
        // The strict > keeps the original read on a tie.
        return if (second.second > first.second) second else first
    }

    /**
     * DBNet 文本检测。把图缩放到 32 的倍数（短边≈detShort），输出概率图，做连通域+外接旋转矩形。
     * 返回原图坐标系下的旋转框 [x1,y1,x2,y2,x3,y3,x4,y4]。
     */
    private fun detect(src: Bitmap, detShort: Int = 960, forceShort: Boolean = false): List<FloatArray> {
        val session = detSession ?: error("det not init")
        // 超大图先缩到长边 ≤2000 再定尺
        val maxDim = max(src.width, src.height)
        // Example: a 4000×3000 image is first capped to 2000×1500 before sizing.
        val capped = if (maxDim > 2000) Bitmap.createScaledBitmap(src,
            (src.width * (2000f / maxDim)).roundToInt().coerceAtLeast(32),
            (src.height * (2000f / maxDim)).roundToInt().coerceAtLeast(32), true) else src
        val srcH = capped.height
        val srcW = capped.width
        val minSide = min(srcH, srcW)
        // 默认只在短边不足 detShort 时放大；forceShort 时无条件按 detShort 定尺
        val ratio = if (forceShort || minSide < detShort) detShort.toFloat() / minSide else 1f
        val h = ((srcH * ratio).roundToInt() / 32f).roundToInt() * 32
        val w = ((srcW * ratio).roundToInt() / 32f).roundToInt() * 32
        val hh = h.coerceAtLeast(32); val ww = w.coerceAtLeast(32)
        // The image is stretched, not bordered, to ww×hh. dbBoxes undoes this with separate x and
        // y scale factors.
        val padded = Bitmap.createScaledBitmap(capped, ww, hh, true)
        val data = toNchwNorm(padded, ww, hh)
        @Suppress("UNCHECKED_CAST")
        val out = runSingle(session, data, longArrayOf(1, 3, hh.toLong(), ww.toLong())) as Array<Array<Array<FloatArray>>>
        val map = out[0][0] // [h][w] 概率
        // Boxes are scaled against src's size rather than capped's, so the 2000 px cap does not
        // change output coordinates.
        return dbBoxes(map, hh, ww, src.width, src.height)
    }

    /** Bitmap → NCHW float，按 (x-127.5)/127.5 归一化（mean/std=0.5） */
    private fun toNchwNorm(bmp: Bitmap, w: Int, h: Int): FloatArray {
        // Channel planes are R, G, B in that order, and alpha is ignored. bmp must be exactly w×h
        // for getPixels. A zero in this space equals pixel value 127.5, so the zero-filled padding
        // in needRotate180 and recOne reads as mid-grey.
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        val out = FloatArray(3 * w * h)
        val plane = w * h
        for (i in pixels.indices) {
            val p = pixels[i]
            out[i] = (((p shr 16 and 0xFF) / 255f) - 0.5f) / 0.5f
            out[plane + i] = (((p shr 8 and 0xFF) / 255f) - 0.5f) / 0.5f
            out[2 * plane + i] = (((p and 0xFF) / 255f) - 0.5f) / 0.5f
        }
        return out
    }

    /**
     * Feeds data as the session's first input and returns the first output as nested Java arrays.
     * It uses env, so init must have run first.
     */
    private fun runSingle(session: OrtSession, data: FloatArray, shape: LongArray): Any {
        val tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape)
        val inputs = HashMap<String, OnnxTensor>()
        inputs[session.inputNames.iterator().next()] = tensor
        // The output value is copied into Java arrays, so the tensor and the results are closed
        // here to free their native memory.
        tensor.use { session.run(inputs).use { res ->
            return res[0].value ?: error("null output")
        } }
    }

    /** 连通域统计：像素数、坐标一阶/二阶和、外接范围 */
    private data class Comp(
        val n: Int, val sumX: Double, val sumY: Double, val sumX2: Double, val sumXY: Double, val sumY2: Double,
        val minX: Int, val maxX: Int, val minY: Int, val maxY: Int, val label: Int,
    )

    /**
     * DBNet 后处理：概率图 → 二值化+膨胀 → 连通域 → 每连通域外接旋转矩形 → 原图坐标框。
     * 用 PCA 主轴近似最小外接旋转矩形。
     */
    private fun dbBoxes(map: Array<FloatArray>, mh: Int, mw: Int, origW: Int, origH: Int): List<FloatArray> {
        /**
         * The map is flattened row-major: index i maps to row i / mw and column i % mw.
         */
        val binR = BooleanArray(mh * mw) { map[it / mw][it % mw] > BIN_THRESH } // 先二值化
        // 膨胀一圈：取自身及左、上、左上邻居
        val bin = BooleanArray(mh * mw)
        for (y in 0 until mh) for (x in 0 until mw) {
            val i = y * mw + x
            // Each pixel looks back at its left, upper and upper-left neighbours, so a foreground
            // pixel grows one step right and down. This closes one-pixel gaps between strokes.
            bin[i] = binR[i] || (x > 0 && y > 0 && binR[i - mw - 1]) || (y > 0 && binR[i - mw]) || (x > 0 && binR[i - 1])
        }

        // 8 邻接 DFS 求连通域，标签记在 visited 里
        val visited = IntArray(mh * mw)
        val comps = ArrayList<Comp>()  // 一行文字
        var label = 1
        /**
         * A pixel is pushed only when it is first labelled, so the stack never holds more than
         * mh*mw entries.
         */
        val stack = IntArray(mh * mw)
        for (start in 0 until mh * mw) {
            if (!bin[start] || visited[start] != 0) continue
            stack[0] = start; visited[start] = label
            var top = 1
            var minX = Int.MAX_VALUE; var maxX = -1; var minY = Int.MAX_VALUE; var maxY = -1
            var n = 0; var sumX = 0.0; var sumY = 0.0; var sumX2 = 0.0; var sumXY = 0.0; var sumY2 = 0.0
            while (top > 0) {
                top--
                val idx = stack[top]
                val cx = idx % mw; val cy = idx / mw
                n++
                val fx = cx.toDouble(); val fy = cy.toDouble()
                // Running sums of x, y, x², xy and y² give the mean and covariance later without
                // keeping a pixel list.
                sumX += fx; sumY += fy; sumX2 += fx * fx; sumXY += fx * fy; sumY2 += fy * fy
                if (cx < minX) minX = cx; if (cx > maxX) maxX = cx
                if (cy < minY) minY = cy; if (cy > maxY) maxY = cy
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx == 0 && dy == 0) continue
                    val nx = cx + dx; val ny = cy + dy
                    if (nx < 0 || ny < 0 || nx >= mw || ny >= mh) continue
                    val ni = ny * mw + nx
                    if (bin[ni] && visited[ni] == 0) {
                        visited[ni] = label; stack[top] = ni; top++
                    }
                }
            }
            // Labels advance only for kept components. A rejected component's pixels go back to 0,
            // and its label number is reused by the next component.
            if (n >= BOX_MIN_AREA) {
                comps.add(Comp(n, sumX, sumY, sumX2, sumXY, sumY2, minX, maxX, minY, maxY, label))
                label++
            } else {
                // 太小（点状噪声）：从起点洪泛，把本标签清回 0
                val queue = ArrayDeque<Int>()
                queue.add(start)
                visited[start] = 0
                while (queue.isNotEmpty()) {
                    val cur = queue.poll()
                    val qx = cur % mw; val qy = cur / mw
                    for (dy in -1..1) for (dx in -1..1) {
                        if (dx == 0 && dy == 0) continue
                        val nx = qx + dx; val ny = qy + dy
                        if (nx < 0 || ny < 0 || nx >= mw || ny >= mh) continue
                        val ni = ny * mw + nx
                        if (visited[ni] == label) {
                            visited[ni] = 0; queue.add(ni)
                        }
                    }
                }
            }
        }
        // 每个连通域 → PCA 主轴 → 外接旋转矩形 → 原图坐标
        val sx = origW.toFloat() / mw; val sy = origH.toFloat() / mh
        /**
         * sx and sy map probability-map pixels back to the original bitmap. They differ when the
         * resize changed the aspect ratio.
         */
        val boxes = ArrayList<FloatArray>(comps.size)
        for (c in comps) {
            val mx = c.sumX / c.n; val my = c.sumY / c.n
            val cxy = c.sumXY / c.n - mx * my
            val cxx = c.sumX2 / c.n - mx * mx; val cyy = c.sumY2 / c.n - my * my
            // Half the angle of (2·cov(x,y), var(x)−var(y)) is the direction of largest spread.
            // Example: pixels on a horizontal line give cxy = 0 and cxx > cyy, so theta = 0 and u
            // points along +x.
            val theta = atan2(cxy * 2, cxx - cyy) * 0.5
            // 主轴 u、副轴 v 的方向
            var ux = cos(theta); var uy = sin(theta)
            var vx = -uy; var vy = ux
            var minU = Double.MAX_VALUE; var maxU = -Double.MAX_VALUE
            var minV = Double.MAX_VALUE; var maxV = -Double.MAX_VALUE
            // The scan stays inside the component's own bounding range and projects only pixels
            // that carry its label.
            for (y in c.minY..c.maxY) for (x in c.minX..c.maxX) {
                if (visited[x + y * mw] != c.label) continue
                val dx = (x - mx); val dy = (y - my)
                val u = dx * ux + dy * uy; val v = dx * vx + dy * vy
                if (u < minU) minU = u; if (u > maxU) maxU = u
                if (v < minV) minV = v; if (v > maxV) maxV = v
            }
            // A component with zero extent along either axis, such as one that is a single row,
            // yields no box.
            if (maxU <= minU || maxV <= minV) continue
            var w0 = maxU - minU; var h0 = maxV - minV
            if (h0 > w0) {
                // 长边始终沿 u 轴：两轴及其范围互换
                val tx = ux; val ty = uy
                ux = vx; uy = vy; vx = tx; vy = ty
                var t = minU; minU = minV; minV = t
                t = maxU; maxU = maxV; maxV = t
                t = w0; w0 = h0; h0 = t
            }
            if (min(w0, h0) < BOX_MIN_DIST) continue   // 盒短边门槛
            // 盒中心（图坐标）
            val sumU = minU + maxU; val sumV = minV + maxV
            // The centre is the mean shifted to the middle of the u and v extents. It differs from
            // the mean when pixels are spread unevenly.
            val gx = mx + ux * sumU / 2 + vx * sumV / 2
            val gy = my + sumU * uy / 2 + sumV * vy / 2
            // 盒内平均概率：在外接范围内逐点投影到盒局部坐标，只算落在盒内的点
            var prob = 0.0; var cnt = 0
            // x1..x2 and y1..y2 bound the rotated rectangle's axis-aligned extent on the map,
            // clamped to the map.
            val x1 = max(0, (gx - abs(ux) * w0 / 2 - abs(vx) * h0 / 2).toInt())
            val x2 = min(mw - 1, (gx + abs(ux) * w0 / 2 + abs(vx) * h0 / 2).toInt() + 1)
            val y1 = max(0, (gy - abs(uy) * w0 / 2 - abs(vy) * h0 / 2).toInt())
            val y2 = min(mh - 1, (gy + abs(uy) * w0 / 2 + abs(vy) * h0 / 2).toInt() + 1)
            val halfW0 = w0 / 2; val halfH0 = h0 / 2
            for (y in y1..y2) for (x in x1..x2) {
                val dx = x - gx; val dy = y - gy
                val lu = dx * ux + dy * uy; val lv = dx * vx + dy * vy
                if (abs(lu) > halfW0 || abs(lv) > halfH0) continue
                prob += map[y][x]; cnt++
            }
            // An empty sample counts as score 0, and the box is dropped.
            if ((if (cnt == 0) 0.0 else prob / cnt) < BOX_SCORE_THRESH) continue
            // unclip：四边各外扩 offset = 面积 × 1.6 / 周长
            val area = w0 * h0
            val unclipRatio = 1.6
            // Example: a 100×10 rectangle has area 1000, so offset = 1000·1.6/220 ≈ 7.27. It grows
            // to about 114.5×24.5, widening the tight probability core back out over the full
            // text.
            val offset = area * unclipRatio / (2 * (w0 + h0))
            w0 += 2 * offset; h0 += 2 * offset
            if (min(w0, h0) < 5) continue
            val halfW = w0 / 2; val halfH = h0 / 2
            // 四角（原图坐标）
            val uSigns = floatArrayOf(-1f, 1f, 1f, -1f); val vSigns = floatArrayOf(-1f, -1f, 1f, 1f)
            // Corners run (−u,−v), (+u,−v), (+u,+v), (−u,+v). Since u is the long axis, edge 0→1
            // is the long side, and cropByBox uses it as the strip width.
            val pts = FloatArray(8)
            for (i in 0 until 4) {
                val su = uSigns[i]; val sv = vSigns[i]
                // Clamping to the image edge can flatten a box that extends past the border.
                pts[i * 2] = ((gx + ux * halfW * su + vx * halfH * sv).toFloat() * sx).coerceIn(0f, origW.toFloat())
                pts[i * 2 + 1] = ((uy * halfW * su + gy + vy * halfH * sv).toFloat() * sy).coerceIn(0f, origH.toFloat())
            }
            boxes.add(pts)
        }
        return boxes
    }

    /** 方向分类：跑 cls 模型，180° 的 softmax 概率超过门槛才判为需要旋转 */
    private fun needRotate180(crop: Bitmap): Boolean {
        val session = clsSession ?: return false
        // 按高 48 等比缩放（宽不超过 192），再摆进 192×48 输入的左侧
        val clsH = 48; val maxClsW = 192
        // Example: a 300×30 crop has ratio 10, which gives 480, capped to 192, so wide strips are
        // squeezed horizontally. A 60×30 crop becomes 96×48, and the remaining 96 input columns
        // stay zero.
        val clsW = ceil(clsH * (crop.width.toFloat() / crop.height)).coerceAtMost(maxClsW.toFloat()).toInt().coerceAtLeast(1)
        val rs = Bitmap.createScaledBitmap(crop, clsW, clsH, true)
        val data = toNchwNorm(rs, clsW, clsH)
        val fixed = FloatArray(3 * clsH * maxClsW)
        // 逐通道逐行把 clsW 宽的 NCHW 数据摆进 192 宽
        for (c in 0..2) for (y in 0 until clsH) for (x in 0 until clsW) {
            fixed[c * clsH * maxClsW + y * maxClsW + x] = data[c * clsH * clsW + y * clsW + x]
        }
        return try {
            @Suppress("UNCHECKED_CAST")
            val out = runSingle(session, fixed, longArrayOf(1, 3, clsH.toLong(), maxClsW.toLong())) as Array<FloatArray>
            val probs = out[0] // [label0=0°, label1=180°]
            // The model ends in a softmax, so probs already holds the two probabilities. Any
            // failure in the classifier counts as "no rotation".
            probs[1] > CLS_SCORE_THRESH
        } catch (_: Throwable) { false }
    }

    /** 识别一行：CTC。返回 (文本, 均分) */
    private fun recOne(crop: Bitmap): Pair<String, Float> {
        val session = recSession ?: error("rec not init")
        // Example: a 200×40 strip gives scaleW 240 and maxW 320, so 240 columns of content are
        // followed by 80 zero columns. A 600×40 strip gives scaleW 720, and the input widens to
        // 720 with no padding.
        val scaleW = REC_H * (crop.width.toFloat() / crop.height.coerceAtLeast(1))
        val maxW = max(REC_BASE_W.toFloat(), ceil(scaleW)).toInt()
        // 实际内容宽度，不超过输入宽
        val realW = ceil(scaleW).toInt().coerceAtLeast(1).coerceAtMost(maxW)
        val rs = Bitmap.createScaledBitmap(crop, realW, REC_H, true)
        val data = toNchwNorm(rs, realW, REC_H)
        val fixed = FloatArray(3 * REC_H * maxW)
        for (c in 0..2) for (y in 0 until REC_H) for (x in 0 until realW) {
            fixed[c * REC_H * maxW + y * maxW + x] = data[c * REC_H * realW + y * realW + x]
        }
        @Suppress("UNCHECKED_CAST")
        val out = runSingle(session, fixed, longArrayOf(1, 3, REC_H.toLong(), maxW.toLong())) as Array<Array<FloatArray>>
        // out[0][t][c]
        val steps = out[0].size
        val classes = out[0].getOrNull(0)?.size ?: 0
        val sb = StringBuilder()
        var scoreSum = 0.0; var kept = 0
        var last = 0
        // This is greedy CTC decoding. Each time step takes its highest class. Class 0 is the
        // blank, and a class equal to the previous step's is a repeat and is skipped. Because last
        // also records blanks, the same character separated by a blank is emitted twice.
        for (t in 0 until steps) {
            val logits = out[0][t]
            var bestI = 0; var bestV = -Float.MAX_VALUE
            for (c in 0 until classes) if (logits[c] > bestV) { bestV = logits[c]; bestI = c }
            if (bestI != 0 && bestI != last) {
                // An index outside dict appends nothing but still adds to the score and count.
                sb.append(dict.getOrNull(bestI) ?: ""); scoreSum += bestV; kept++
            }
            last = bestI
        }
        val text = sb.toString()
        // The score is the mean of the winning values for emitted characters only. When nothing is
        // emitted, the score is 0 and the text is empty.
        return text to (if (kept == 0) 0f else (scoreSum / kept).toFloat())
    }

    /** 按多边形 4 点透视裁剪成矩形字条（原图坐标）。透视校正不成时返回轴对齐裁剪图。 */
    private fun cropByBox(src: Bitmap, box: FloatArray): Bitmap? {
        // 先按外接框（外扩 6px）粗裁
        var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE; var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (i in 0 until 4) { val x = box[i * 2]; if (x < minX) minX = x; if (x > maxX) maxX = x; val y = box[i * 2 + 1]; if (y < minY) minY = y; if (y > maxY) maxY = y }
        val pad = 6f
        minX -= pad; minY -= pad; maxX += pad; maxY += pad
        // Clamping keeps at least one pixel in each direction, so createBitmap gets a valid
        // rectangle even for boxes at or past the edge.
        val x1 = minX.roundToInt().coerceIn(0, src.width - 1)
        val y1 = minY.roundToInt().coerceIn(0, src.height - 1)
        val x2 = maxX.roundToInt().coerceIn(x1 + 1, src.width)
        val y2 = maxY.roundToInt().coerceIn(y1 + 1, src.height)
        var bmp = Bitmap.createBitmap(src, x1, y1, x2 - x1, y2 - y1)
        // 透视校正：把 4 点扭到矩形字条
        val dstW = dist(box[0], box[1], box[2], box[3]).roundToInt().coerceIn(8, 2400)
        val dstH = dist(box[2], box[3], box[4], box[5]).roundToInt().coerceIn(8, 400)
        val matrix = Matrix()
        // Corners are shifted into the coarse crop's frame because the matrix is applied to bmp,
        // not src.
        val src4 = floatArrayOf(box[0] - x1, box[1] - y1, box[2] - x1, box[3] - y1, box[4] - x1, box[5] - y1, box[6] - x1, box[7] - y1)
        val dst4 = floatArrayOf(0f, 0f, dstW - 1f, 0f, dstW - 1f, dstH - 1f, 0f, dstH - 1f)
        // If no mapping exists, the padded axis-aligned crop is used unrotated.
        if (!matrix.setPolyToPoly(src4, 0, dst4, 0, 4)) return bmp
        try {
            val out = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            val paint = Paint().apply { isFilterBitmap = true; isAntiAlias = true }
            canvas.drawBitmap(bmp, matrix, paint)
            bmp = out
        } catch (_: Exception) {
        }
        // If allocating or drawing failed, the coarse crop is returned.
        return bmp
    }

    private fun dist(x1: Float, y1: Float, x2: Float, y2: Float) = sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1))

    /**
     * 自适应增强：
     *  1) 灰度 + 大窗局部盒模糊（积分图），估光照分量
     *  2) 减掉光照得残差 → 乘 1.9 放大笔画反差，加回 128
     *  3) 2%/98% 分位拉伸对比
     *  4) 反锐化：本层减 3×3 盒模糊，按 0.7 加回
     * 失败原样返回，不影响主流程。
     */
    private fun enhance(src: Bitmap): Bitmap {
        return try {
            val w = src.width; val h = src.height
            // Under 8 px on a side, the same object comes back, and recBest detects that by
            // identity.
            if (w < 8 || h < 8) return src
            val n = w * h
            val rgb = IntArray(n); src.getPixels(rgb, 0, w, 0, 0, w, h)
            val g = FloatArray(n)
            // Greyscale uses the 0.299/0.587/0.114 luminance weights.
            for (i in 0 until n) { val p = rgb[i]; g[i] = ((p shr 16 and 0xFF) * 0.299f + (p shr 8 and 0xFF) * 0.587f + (p and 0xFF) * 0.114f) }
            // The radius is a quarter of the short side, at least 3. A 320×48 strip uses 12, so
            // the window spans 25 px and follows slow lighting changes rather than strokes.
            val blur = boxBlur(g, w, h, (min(w, h) / 4).coerceAtLeast(3))
            val b = FloatArray(n)
            // Example: a stroke 30 below its local mean gives −30·1.9 + 128 = 71, while flat
            // background stays near 128.
            for (i in 0 until n) b[i] = (g[i] - blur[i]) * 1.9f + 128f   // 残差增强，加回 128
            stretch(b)
            val fineBlur = boxBlur(b, w, h, 1)
            val out = IntArray(n)
            for (i in 0 until n) {
                val v = (b[i] + (b[i] - fineBlur[i]) * 0.7f).coerceIn(0f, 255f).toInt()
                out[i] = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
            }
            // The output is opaque greyscale, and any colour is discarded.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(out, 0, w, 0, 0, w, h) }
        } catch (_: Throwable) { src }
    }

    // 积分图盒模糊，半径 r，边缘按实际覆盖的像素数取平均
    private fun boxBlur(src: FloatArray, w: Int, h: Int, r: Int): FloatArray {
        // ii has one extra zero row and column, so ii[(y+1)*iw + x+1] holds the sum of all pixels
        // with row ≤ y and column ≤ x.
        val iw = w + 1
        val ii = DoubleArray((h + 1) * iw)
        for (y in 0 until h) {
            var row = 0.0
            for (x in 0 until w) { row += src[y * w + x]; ii[(y + 1) * iw + x + 1] = ii[y * iw + x + 1] + row }
        }
        val out = FloatArray(w * h)
        for (y in 0 until h) {
            val y1 = max(0, y - r); val y2 = min(h - 1, y + r)
            val t1 = y1 * iw; val b1 = (y2 + 1) * iw
            for (x in 0 until w) {
                val x1 = max(0, x - r); val x2 = min(w - 1, x + r)
                // The window sum comes from four corners of the integral image. Example: at pixel
                // (0,0) with r = 1, the window is 2×2 and the sum is divided by 4, not 9.
                val s = ii[b1 + x2 + 1] - ii[x2 + t1 + 1] - ii[b1 + x1] + ii[x1 + t1]
                out[y * w + x] = (s / ((x2 - x1 + 1) * (y2 - y1 + 1))).toFloat()
            }
        }
        return out
    }

    /** 按 2%/98% 分位拉伸对比，极端的少数像素不影响拉伸范围 */
    private fun stretch(a: FloatArray) {
        if (a.size < 8) return
        // A copy is sorted so that a keeps its pixel order.
        val s = a.copyOf(); s.sort()
        val nn = s.size
        val lo = s[(nn * 0.02f).toInt().coerceIn(0, nn - 1)]
        val hi = s[(nn * 0.98f).toInt().coerceIn(0, nn - 1)]
        // The floor of 8 keeps nearly flat inputs from being amplified into noise. Example: lo 100
        // and hi 104 give range 8, so 104 maps to 127.5 rather than 255.
        val rng = max(8f, hi - lo)
        for (i in a.indices) a[i] = ((a[i] - lo) / rng * 255f).coerceIn(0f, 255f)
    }

    /**
     * 估清晰度：取前 6 个文字行框，每框算梯度幅值（|dx|+|dy|）的 0.9 分位，再取各框的中位数。
     */
    private fun sharpnessOf(src: Bitmap, lines: List<Line>): Float {
        // No lines gives 0, which is below BLUR_THRESHOLD, so a successful result with no text
        // reports blurry.
        if (lines.isEmpty()) return 0f
        val vals = ArrayList<Float>()
        // lines arrive sorted by cy, so these are the six topmost lines.
        for (ln in lines.take(6)) {
            // The crop rectangle spans corner 0 and corner 2 (opposite corners, in any order),
            // padded by 2 px.
            val x1 = max(0, min(ln.box[0], ln.box[4]).toInt() - 2); val y1 = max(0, min(ln.box[1], ln.box[5]).toInt() - 2)
            val x2 = min(src.width, max(ln.box[0], ln.box[4]).toInt() + 2); val y2 = min(src.height, max(ln.box[1], ln.box[5]).toInt() + 2)
            val bw = x2 - x1; val bh = y2 - y1
            if (bw < 8 || bh < 8) continue
            val px = IntArray(bw * bh)
            try { src.getPixels(px, 0, bw, x1, y1, bw, bh) } catch (_: Throwable) { continue }
            val g = FloatArray(bw * bh)
            for (i in px.indices) { val p = px[i]; g[i] = ((p shr 16 and 0xFF) * 0.299f + (p shr 8 and 0xFF) * 0.587f + (p and 0xFF) * 0.114f) }
            val lvals = ArrayList<Float>(bw * bh)
            // These are central differences on interior pixels, so each value lies in 0..510.
            for (y in 1 until bh - 1) for (x in 1 until bw - 1) {
                val i = y * bw + x
                val gx = g[i + 1] - g[i - 1]
                val gy = g[i + bw] - g[i - bw]
                lvals.add(abs(gx) + abs(gy))
            }
            // The 0.9 quantile picks the strongest edges, where stroke borders dominate, so plain
            // background inside the box matters little.
            if (lvals.size >= 16) { lvals.sort(); vals.add(lvals[(lvals.size * 0.9f).toInt().coerceIn(0, lvals.size - 1)]) }
        }
        if (vals.isEmpty()) return 0f
        // With an even count, this takes the upper of the two middle values.
        vals.sort(); return vals[vals.size / 2]
    }

    /** 等比缩到长边 ≤ maxSide（不放大） */
    fun thumb(src: Bitmap, maxSide: Int = 320): Bitmap {
        // Example: 1280×720 with maxSide 320 gives r = 0.25 and a 320×180 result. Images already
        // within the limit come back as the same object.
        val m = max(src.width, src.height)
        if (m <= maxSide) return src
        val r = maxSide.toFloat() / m
        return Bitmap.createScaledBitmap(src, (src.width * r).roundToInt(), (src.height * r).roundToInt(), true)
    }

    // —— 调参 ——
    private const val REC_H = 48                 // 识别模型输入高
    private const val REC_BASE_W = 320           // 识别输入最小宽
    private const val REC_MIN = 0.5f             // 识别分低于此不采信
    private const val REC_GOOD = 0.92f           // 识别分 ≥ 此视为已清楚；低于才做增强重识

    private const val BIN_THRESH = 0.3f          // DB 后处理二值化阈
    private const val BOX_SCORE_THRESH = 0.5     // 盒均分门槛（连通域矩形低概率者丢弃）
    private const val BOX_MIN_AREA = 3           // 太小的连通域（点状噪声）过滤
    private const val BOX_MIN_DIST = 3.0         // 盒短边门槛
    private const val CLS_SCORE_THRESH = 0.9     // 判 180° 分数门槛
    /**
     * Compared with sharpnessOf's median of per-box 90th-percentile gradients, on the 0..510 scale
     * of |dx|+|dy| over 0..255 grey.
     */
    private const val BLUR_THRESHOLD = 28f       // 清晰度门槛，低于视为偏糊

}
