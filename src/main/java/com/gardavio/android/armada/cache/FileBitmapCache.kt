/*
 * Decodes an image file named by its cache key at a reduced size. A bounds-only pass reads the
 * source dimensions, and computeSampleScale picks a shrink factor from the requested width and
 * height. A second pass then decodes with the matching sample size in RGB_565.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

class FileBitmapCache(context: Context) : BitmapCache(context) {
    public override fun decodeBitmap(key: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        // The key is treated as a file system path.
        val file = File(key)
        val o = BitmapFactory.Options()
        o.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, o)

        val scale = computeSampleScale(reqWidth, reqHeight, o.outWidth, o.outHeight)
        // For example, a scale of 0.3 gives 1/0.3 ≈ 3.33, which rounds up to a sample size of 4. A
        // scale of 1 gives 1, a full-size decode.
        o.inSampleSize = Math.ceil((1 / scale).toDouble()).toInt()
        o.inJustDecodeBounds = false
        o.inPreferredConfig = Bitmap.Config.RGB_565
        return BitmapFactory.decodeFile(file.absolutePath, o)
    }

    /**
     * Returns a factor no greater than 1, and returns 1 when the source size is unknown. When both
     * sides are requested, the larger ratio wins, so the image shrinks only as far as needed. For
     * a 2000x1000 source and a 500x400 request, w is 0.25 and h is 0.4, giving 0.4. If either
     * ratio is 1 or more, no shrinking happens.
     */
    private fun computeSampleScale(reqWidth: Int, reqHeight: Int, srcWidth: Int, srcHeight: Int): Float {
        if (srcWidth <= 0 || srcHeight <= 0) {
            return 1.0f
        }

        var scale: Float
        if (reqWidth > 0 && reqHeight > 0) {
            val w = reqWidth.toFloat() / srcWidth.toFloat()
            val h = reqHeight.toFloat() / srcHeight.toFloat()
            scale = if (w < 1.0f && h < 1.0f) {
                // if both scale value < 1, get the max one (shrink image if necessary, never enlarge)
                if (w > h) w else h
            } else {
                1.0f
            }
        } else if (reqWidth > 0) {
            scale = reqWidth.toFloat() / srcWidth.toFloat()
        } else if (reqHeight > 0) {
            scale = reqHeight.toFloat() / srcHeight.toFloat()
        } else {
            scale = 1.0f
        }

        if (scale > 1.0f) {
            scale = 1.0f
        }

        return scale
    }

}
