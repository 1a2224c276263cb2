/*
 * Lets the normal measure run first. Then, when an aspect ratio above zero is set, it replaces the
 * height with the measured width divided by that ratio.
 */
package com.seltafen.fitness.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view whose height follows its width by an aspect ratio (width / height).
 */
class ASImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var aspect: Float = 0f

    fun setAspect(aspect: Float) {
        this.aspect = aspect
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (aspect > 0f) {
            // For example, width 300 and aspect 1.5 give height 200. Fractions are cut off, and
            // heightMeasureSpec is ignored.
            setMeasuredDimension(measuredWidth, (measuredWidth / aspect).toInt())
        }
    }
}
