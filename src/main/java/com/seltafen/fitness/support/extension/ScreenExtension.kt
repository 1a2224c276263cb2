/*
 * Reads the device display's size in pixels from the system resources, and derives a screen size
 * class and dp values from it.
 */
package com.seltafen.fitness.support.extension

import android.content.res.Resources

enum class ScreenSize {
    SMALL,
    NORMAL
}

fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

/**
 * Read again on each access, not cached.
 */
val screenWidth: Int
    @JvmName("screenWidthValue") get() = getScreenWidth()

val screenHeight: Int
    @JvmName("screenHeightValue") get() = getScreenHeight()

/**
 * SMALL for screens up to 720 px wide.
 */
fun getScreenSize(): ScreenSize = if (getScreenWidth() <= 720) ScreenSize.SMALL else ScreenSize.NORMAL

/**
 * Truncates toward zero: 1080 px at density 2.75 gives 392.7, so 392.
 */
fun pixelsToDp(pixels: Int): Int = (pixels / Resources.getSystem().displayMetrics.density).toInt()
