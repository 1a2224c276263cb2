/*
 * Draws a light gray circular track with a black, round-capped arc over it. The arc starts at the
 * top, and its sweep is progress divided by maxProgress times 360 degrees. Progress changes only
 * through setProgressWithAnimation, which runs a linear ValueAnimator whose updates store the
 * animated value and redraw. The single animator field is shared by pause, resume and cancel, and
 * detaching from the window cancels it.
 */
package com.seltafen.fitness.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min

/**
 * A ring that fills clockwise from the top as progress goes from 0 to maxProgress.
 */
class CircleProgressbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var maxProgress: Float = 100f
        private set

    /**
     * Leaves progress untouched, so the arc redraws at the new ratio: progress 50 drawn against a
     * new maximum of 200 sweeps 90 degrees instead of 180.
     */
    fun setMaxProgress(max: Float) {
        maxProgress = max
        invalidate()
    }

    var progress: Float = 0f
        private set

    /**
     * Six dp converted to pixels. Both paints use it, and onDraw uses it to inset the oval.
     */
    private val strokeWidth = 6 * resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleProgressbar.strokeWidth
        color = Color.LTGRAY
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@CircleProgressbar.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.BLACK
    }
    private val bounds = RectF()
    private var animator: ValueAnimator? = null

    /**
     * Sets the ring to progress, then fills it up to maxProgress over duration ms.
     */
    fun setProgressWithAnimation(progress: Float, duration: Int) = setProgressWithAnimation(progress, duration, maxProgress)

    /**
     * Fills the ring from progress up to target over duration ms.
     */
    fun setProgressWithAnimation(progress: Float, duration: Int, target: Float) {
        // Cancelling the previous animator first stops its update listener from writing progress
        // alongside the new one.
        animator?.cancel()
        // Both ends are clamped into 0..maxProgress. For example, with maximum 100 a call with
        // progress -10 and target 150 animates from 0 to 100.
        animator = ValueAnimator.ofFloat(progress.coerceIn(0f, maxProgress), target.coerceIn(0f, maxProgress)).apply {
            // Negative durations become 0, because ValueAnimator rejects a negative duration.
            this.duration = duration.toLong().coerceAtLeast(0L)
            interpolator = LinearInterpolator()
            addUpdateListener {
                // Qualified with the outer class, because inside apply the bare name would resolve
                // to the function parameter, not the view's field.
                this@CircleProgressbar.progress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /**
     * Pause and resume do nothing when no animation was started or after cancelAnimation cleared
     * the field.
     */
    fun pauseAnimation() {
        animator?.pause()
    }

    fun resumeAnimation() {
        animator?.resume()
    }

    /**
     * Stops the fill where it is.
     */
    fun cancelAnimation() {
        animator?.cancel()
        animator = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A stroke is centred on its path, so half its width is inset on each side; without this,
        // the outer half of the ring would be clipped.
        val inset = strokeWidth / 2
        // The diameter is the smaller of the padded width and height.
        val size = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        // Centres the square along the longer axis: a 200 by 100 view without padding gives size
        // 100 and left 50 plus the inset.
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2 + inset
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2 + inset
        // Subtracting the full stroke width keeps both outer edges of the stroke inside the
        // square.
        bounds.set(left, top, left + size - strokeWidth, top + size - strokeWidth)
        canvas.drawOval(bounds, trackPaint)
        // A start of -90 degrees is the top, and the sweep runs clockwise: progress 25 of 100
        // sweeps 90 degrees.
        canvas.drawArc(bounds, -90f, 360f * progress / maxProgress, false, progressPaint)
    }

    override fun onDetachedFromWindow() {
        // Cancelling stops the animator from invalidating a view that is no longer attached.
        cancelAnimation()
        super.onDetachedFromWindow()
    }
}
