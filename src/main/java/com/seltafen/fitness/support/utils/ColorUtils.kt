package com.seltafen.fitness.support.utils

import android.graphics.Color
import kotlin.math.roundToInt

/**
 * This color with its alpha multiplied by factor.
 */
fun Int.adjustAlpha(factor: Float): Int =
    Color.argb((Color.alpha(this) * factor).roundToInt(), Color.red(this), Color.green(this), Color.blue(this))
