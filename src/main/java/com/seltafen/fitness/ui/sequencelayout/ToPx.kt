package com.seltafen.fitness.ui.sequencelayout

import android.content.res.Resources

/**
 * This many dp in pixels on the device's screen.
 */
fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()
