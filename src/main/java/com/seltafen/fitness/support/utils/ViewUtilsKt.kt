/*
 * Top-level view helpers: showing or hiding several views at once, greying out a disabled
 * ImageView, animating a ViewPager2 page change, picking an image URL size from the screen width,
 * animating a view's height or width, and running code once a view has a size. The functions share
 * no state; each works only on what it is given. The animation helpers use ValueAnimator update
 * listeners that push each frame's value into the view.
 */
@file:JvmName("ViewUtilsKt")

package com.seltafen.fitness.support.utils

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

import androidx.viewpager2.widget.ViewPager2

import java.net.URL

/**
 * Null entries are skipped, and hidden views become GONE, so they take no layout space.
 */
fun Visibility(show: Boolean, vararg views: View?) {
    views.forEach {
        it?.visibility = if (show) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
}

fun ImageView.enableView(enable: Boolean) {
    isEnabled = enable
    if (enable) {
        this.clearColorFilter()
    } else {
        // Using gray color filter to disable the view.
        setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
    }
}

fun ViewPager2.setCurrentItem(
    item: Int,
    duration: Long,
    interpolator: TimeInterpolator = AccelerateDecelerateInterpolator(),
    pagePxWidth: Int = this.width
) {
    // Animates the total pixel distance to the target page, for example width 1000 from page 1 to
    // page 3 gives 0 to 2000; a lower target gives a negative range.
    val animator = ValueAnimator.ofInt(0, pagePxWidth * (item - currentItem))
    var previousValue = 0

    animator.addUpdateListener {
        val currentValue = it.animatedValue as Int
        // fakeDragBy takes increments, so only the change since the last frame is applied, negated
        // so that a positive distance moves toward later pages.
        val currentPxToDrag = (currentValue - previousValue).toFloat()
        this.fakeDragBy(-currentPxToDrag)
        previousValue = currentValue
    }

    animator.addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {}
        // The fake drag begins on start and ends here, which lets the pager settle on the page it
        // was dragged to.
        override fun onAnimationEnd(animation: Animator?) {
            this@setCurrentItem.endFakeDrag()
        }

        override fun onAnimationCancel(animation: Animator?) {}
        override fun onAnimationStart(animation: Animator?) {
            this@setCurrentItem.beginFakeDrag()
        }
    })

    animator.interpolator = interpolator
    animator.duration = duration
    animator.start()
}

fun optimizedImageUrl(url: String): String {
    // Blank input is returned unchanged before URL parsing.
    if (url.trim().isEmpty()) return url

    val host = URL(url).host
    val isGoogleHosted = host.contains("googleapis")
    val screenWidth = Resources.getSystem().displayMetrics.widthPixels
    // For example, a screen 800 pixels wide picks "1280", and 1920 or wider picks "original".
    val closestOriginalSize = when {
        screenWidth < 240 -> "240"
        screenWidth < 640 -> "640"
        screenWidth < 1280 -> "1280"
        screenWidth < 1920 -> "1920"
        else -> "original"
    }

    val imageSizeKey = if (isGoogleHosted) "%2F${closestOriginalSize}%2F" else closestOriginalSize

    // Only the encoded "/240/" segment is replaced; for non-googleapis hosts the bare size
    // replaces it, slashes included.
    return url.replace("%2F240%2F", imageSizeKey)
}

/**
 * Smoothly sets view's height in pixels
 */
fun View.animateToHeight(to: Int) {
    animateToHeight(height, to)
}

/**
 * Smoothly sets view's height in pixels
 */
fun View.animateToHeight(from: Int, to: Int) {
    val anim = ValueAnimator.ofInt(from, to)
    anim.duration = 300
    // Each frame writes the new height into layoutParams and requests layout over 300 ms.
    anim.addUpdateListener {
        val value = it.animatedValue as Int
        layoutParams.height = value
        requestLayout()
    }
    anim.start()
}

/**
 * Smoothly sets view's width in pixels
 */
fun View.animateToWidth(to: Int) {
    val anim = ValueAnimator.ofInt(width, to)
    anim.duration = 300
    anim.addUpdateListener {
        val value = it.animatedValue as Int
        layoutParams.width = value
        requestLayout()
    }
    anim.start()
}

fun View.afterMeasured(f: View.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Layout can fire before the view has a size; the listener is removed before f runs,
            // so f runs once.
            if (measuredWidth > 0 && measuredHeight > 0) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f()
            }
        }
    })
}
