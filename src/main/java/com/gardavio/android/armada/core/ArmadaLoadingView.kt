/*
 * Shows a placeholder animation of three dots on a flat background until a non-null bitmap arrives
 * through setImageBitmap, provided animation has not been switched off. Each onDraw picks which
 * dot is lit from the time since the animation began, then asks for another draw 100 ms later.
 * Setting a bitmap or disabling animation stops the loop and resets its start time.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.ImageView
import com.gardavio.android.armada.R

class ArmadaLoadingView : ImageView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    companion object {
        // Time each dot stays lit; one value for every instance.
        private var frameIntervalMs = 500L
    }

    private val mPaint by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }

    private var startTime = 0L

    private var hasBitmap = false

    private var needAnimation = true

    fun setNeedAnimation(needAnimation: Boolean) {
        this.needAnimation = needAnimation
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // Only this override updates the flag, so other ways of setting the image leave the dots
        // running.
        hasBitmap = bm != null
    }

    override fun onDraw(canvas: Canvas) {
        // 纯点动画
        try {
            if (!hasBitmap && needAnimation) {
                canvas.drawColor(0xffededed.toInt())
                if (startTime == 0L) {
                    startTime = System.currentTimeMillis()
                }
                val count = 3

                // Elapsed 1200 ms gives 1200 / 500 = 2, and 2 % 3 = 2, so the third dot is lit.
                val mod = (((System.currentTimeMillis() - startTime) / frameIntervalMs) % count).toInt()
                val cx = (width / 2).toFloat()
                val cy = (height / 2).toFloat()
                val r = resources.getDimension(R.dimen.ad_progress_size)
                (0..(count - 1)).forEach { index ->

                    if (mod == index) {
                        mPaint.color = 0xffffffff.toInt()
                    } else {
                        mPaint.color = 0xffc6c6c6.toInt()
                    }

                    // Dots sit at cx - 2r, cx and cx + 2r, each with radius r / 2.
                    canvas.drawCircle(cx + (index - 1) * r * 2, cy, r / 2, mPaint)
                }
                // Redraws faster than the frame interval, so a change of lit dot shows within 100
                // ms.
                postInvalidateDelayed(100L)
            } else {
                // The next animation starts again from the first dot.
                startTime = 0L
            }
            // The image is drawn over the dots.
            super.onDraw(canvas)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
