/*
 * Blurs a bitmap off the main thread and hands the result to an ImageViewTarget. The background
 * step rejects recycled bitmaps and calls stackBlur with a fixed radius of 25. The post-execute
 * step runs on the main thread and passes the result, possibly null, to the target's showBitmap.
 * stackBlur first shrinks the image. It then runs a horizontal pass into separate channel arrays,
 * followed by a vertical pass over those arrays back into the pixel array. Each pass slides a
 * weighted window of 2·radius+1 samples along the line.
 */
package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import android.os.AsyncTask

internal class BlurTask(private val target: ImageViewTarget) :
    AsyncTask<Bitmap, Any, Bitmap>() {

    companion object {
        /**
         * Target size in pixels for the longer side after scaling; the image is divided by a
         * whole-number divisor, so sides shorter than this give a divisor of 0, which is then
         * raised to 1.
         */
        private var downscale: Int = 100

        /**
         * Shrinks the bitmap so that its longer side comes close to [downscale] pixels,
         * then applies a stack blur to the mutable copy.
         *
         * @param sentBitmap the bitmap to blur
         * @param radius the radius to blur by
         * @return the blurred bitmap, or null if the radius is below 1 or the bitmap can't be scaled
         */
        fun stackBlur(sentBitmap: Bitmap, radius: Int): Bitmap? {
            var radius = radius
            if (radius < 1) {
                return null
            }
            if (sentBitmap.height <= 0 || sentBitmap.width <= 0) {
                return null
            }
            val downScale = downscale
            // Example: a 1080×1920 bitmap gives max(19, 10) = 19 and is scaled to 56×101; a 90×60
            // bitmap gives 0, which the next step turns into 1 so the size is kept and nothing
            // divides by zero.
            val outDivider = Math.max(sentBitmap.height / downScale, sentBitmap.width / downScale)
            var outDiv = if (outDivider > 0) outDivider else 1
            var bitmap: Bitmap? = null
            try {
                bitmap = Bitmap.createScaledBitmap(
                    sentBitmap, sentBitmap.width / outDiv, sentBitmap.height / outDiv, false
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
                return null
            }

            if (bitmap == null) {
                return null
            }
            // setPixels at the end needs a mutable bitmap, so an immutable one is copied as
            // mutable RGB_565, a format with no alpha channel.
            if (!bitmap.isMutable) {
                try {
                    bitmap = bitmap.copy(Bitmap.Config.RGB_565, true)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    return null
                }

                if (bitmap == null) {
                    return null
                }
            }

            // The radius shrinks with the image so the blur covers a similar share of it; with
            // radius 25 and divisor 19 this gives 1, and any result below 1 is raised to 1.
            radius = radius / outDiv
            if (radius < 1) {
                radius = 1
            }

            val w = bitmap!!.width
            val h = bitmap.height
            val pix = IntArray(w * h)
            bitmap.getPixels(pix, 0, w, 0, 0, w, h)
            val wm = w - 1
            val hm = h - 1
            val div = radius + radius + 1
            val r = IntArray(w * h)
            val g = IntArray(w * h)
            val b = IntArray(w * h)
            var rsum: Int
            var gsum: Int
            var bsum: Int
            var x: Int
            var y: Int
            var i: Int
            var p: Int
            var yi: Int
            var yp: Int
            var yw: Int
            val vmin = IntArray(Math.max(w, h))
            // divsum is radius+1, and (radius+1)² is the total of the triangular weights
            // radius+1−|i| across a window of div samples, e.g. 1+2+3+2+1 = 9 for radius 2.
            val divsum = div + 1 shr 1
            val dv = IntArray(256 * divsum * divsum)
            i = 0
            val dvLen = 256 * divsum * divsum
            // Lookup table turning a weighted channel sum into its average, dv[s] = s /
            // (radius+1)²; the largest possible sum, 255·(radius+1)², stays below the table size
            // 256·(radius+1)².
            while (i < dvLen) {
                dv[i] = i / (divsum * divsum)
                i++
            }
            yw = 0
            yi = 0
            // Circular buffer of div RGB triples holding the samples now in the window; the
            // triples are created while priming the first row and reused by every later row and by
            // the vertical pass.
            val stack: Array<IntArray?> = arrayOfNulls(div)
            var stackpointer: Int
            var stackstart: Int
            var sir: IntArray
            var rbs: Int
            val r1 = radius + 1
            var routsum: Int
            var goutsum: Int
            var boutsum: Int
            var rinsum: Int
            var ginsum: Int
            var binsum: Int
            y = 0
            // Horizontal pass, one row at a time: yi walks the output index and yw holds the start
            // of the current row in pix.
            while (y < h) {
                rinsum = 0
                ginsum = 0
                binsum = 0
                rsum = ginsum
                gsum = rsum
                bsum = gsum
                routsum = bsum
                goutsum = routsum
                boutsum = goutsum
                // Prime the window around x = 0: positions left of the row repeat pixel 0 and
                // positions past its end repeat the last pixel. Samples at i ≤ 0 go into the
                // out-sums (the half that leaves next), samples at i > 0 into the in-sums.
                i = -radius
                while (i <= radius) {
                    p = pix[yi + Math.min(wm, Math.max(i, 0))]
                    sir = if (stack[i + radius] == null)
                        IntArray(3).apply {
                            stack[i + radius] = this
                        }
                    else stack[i + radius]!!
                    sir[0] = (p shr 16 and 0xff)
                    sir[1] = (p shr 8 and 0xff)
                    sir[2] = (p and 0xff)
                    rbs = r1 - Math.abs(i)
                    rsum += sir[0] * rbs
                    gsum += sir[1] * rbs
                    bsum += sir[2] * rbs
                    if (i > 0) {
                        rinsum += sir[0]
                        ginsum += sir[1]
                        binsum += sir[2]
                    } else {
                        routsum += sir[0]
                        goutsum += sir[1]
                        boutsum += sir[2]
                    }
                    i++
                }
                stackpointer = radius

                x = 0
                while (x < w) {
                    // pixels whose sums fall outside the lookup table are skipped
                    if (rsum < dv.size && gsum < dv.size && bsum < dv.size) {
                        r.apply {
                            this[yi] = dv[rsum]
                        }
                        g.apply {
                            this[yi] = dv[gsum]
                        }
                        b.apply {
                            this[yi] = dv[bsum]
                        }
                        // Slide the window right by one: drop the left half's weight, remove the
                        // oldest sample, read the pixel radius+1 ahead (clamped to the last
                        // column), add the grown right half, then move the new centre sample from
                        // the in-sums to the out-sums.
                        rsum -= routsum
                        gsum -= goutsum
                        bsum -= boutsum

                        // Adding div before the modulo keeps the index non-negative; it selects
                        // the slot of the leftmost sample, which the incoming pixel overwrites.
                        stackstart = stackpointer - radius + div
                        sir = stack[stackstart % div]!!

                        routsum -= sir[0]
                        goutsum -= sir[1]
                        boutsum -= sir[2]

                        // Look-ahead columns are the same for every row, so they are computed on
                        // the first row only and cached in vmin.
                        if (y == 0) {
                            vmin[x] = Math.min(x + radius + 1, wm)
                        }
                        p = pix[yw + vmin[x]]

                        sir[0] = (p shr 16 and 0xff)
                        sir[1] = (p shr 8 and 0xff)
                        sir[2] = (p and 0xff)

                        rinsum += sir[0]
                        ginsum += sir[1]
                        binsum += sir[2]

                        rsum += rinsum
                        gsum += ginsum
                        bsum += binsum

                        stackpointer = (stackpointer + 1) % div
                        sir = stack[stackpointer]!!

                        routsum += sir[0]
                        goutsum += sir[1]
                        boutsum += sir[2]

                        rinsum -= sir[0]
                        ginsum -= sir[1]
                        binsum -= sir[2]

                        yi++
                    }

                    x++
                }
                yw += w
                y++
            }
            // Vertical pass: walks the horizontally blurred r, g and b arrays column by column and
            // writes the final colours into pix.
            x = 0
            while (x < w) {
                routsum = 0
                goutsum = 0
                boutsum = 0
                rsum = 0
                gsum = 0
                bsum = 0
                rinsum = 0
                ginsum = 0
                binsum = 0
                // yp starts radius rows above the top; max(0, yp) repeats row 0 above the image,
                // and yp stops advancing once i reaches the last row index, so later samples
                // repeat the bottom row.
                yp = -radius * w
                i = -radius
                while (i <= radius) {
                    yi = Math.max(0, yp) + x

                    val sir2 = stack[i + radius]!!

                    sir2[0] = r[yi]
                    sir2[1] = g[yi]
                    sir2[2] = b[yi]

                    rbs = r1 - Math.abs(i)

                    rsum += r[yi] * rbs
                    gsum += g[yi] * rbs
                    bsum += b[yi] * rbs

                    if (i > 0) {
                        rinsum += sir2[0]
                        ginsum += sir2[1]
                        binsum += sir2[2]
                    } else {
                        routsum += sir2[0]
                        goutsum += sir2[1]
                        boutsum += sir2[2]
                    }

                    if (i < hm) {
                        yp += w
                    }
                    i++
                }
                yi = x
                stackpointer = radius
                y = 0
                while (y < h) {
                    // The mask keeps each pixel's existing alpha byte and replaces the red, green
                    // and blue bytes with the averaged values.
                    pix[yi] = -0x1000000 and pix[yi] or (dv[rsum] shl 16) or (dv[gsum] shl 8) or dv[bsum]

                    rsum -= routsum
                    gsum -= goutsum
                    bsum -= boutsum

                    stackstart = stackpointer - radius + div
                    sir = stack[stackstart % div]!!

                    routsum -= sir[0]
                    goutsum -= sir[1]
                    boutsum -= sir[2]

                    // vmin is reused to cache row offsets, (y+radius+1 clamped to the last row)
                    // times w, filled while handling the first column; its size max(w, h) fits
                    // both passes.
                    if (x == 0) {
                        vmin[y] = Math.min(y + r1, hm) * w
                    }
                    p = x + vmin[y]

                    sir[0] = r[p]
                    sir[1] = g[p]
                    sir[2] = b[p]

                    rinsum += sir[0]
                    ginsum += sir[1]
                    binsum += sir[2]

                    rsum += rinsum
                    gsum += ginsum
                    bsum += binsum

                    stackpointer = (stackpointer + 1) % div
                    sir = stack[stackpointer]!!

                    routsum += sir[0]
                    goutsum += sir[1]
                    boutsum += sir[2]

                    rinsum -= sir[0]
                    ginsum -= sir[1]
                    binsum -= sir[2]

                    yi += w
                    y++
                }
                x++
            }
            bitmap.setPixels(pix, 0, w, 0, 0, w, h)
            return bitmap
        }
    }

    /**
     * Runs off the main thread; the first argument must be non-null or the !! throws.
     */
    override fun doInBackground(vararg params: Bitmap?): Bitmap? {
        return blur(params[0]!!)
    }

    /**
     * Runs on the main thread, so the target may touch its view directly.
     */
    override fun onPostExecute(result: Bitmap?) {
        deliver(result)
    }

    protected fun blur(vararg params: Bitmap): Bitmap? {
        val source = params[0]
        // A recycled bitmap can't be read, so it yields null instead of being blurred.
        return if (source.isRecycled) null else stackBlur(source, 25)
    }

    protected fun deliver(bitmap: Bitmap?) {
        target.showBitmap(bitmap)
    }
}
