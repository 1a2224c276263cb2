/*
 * Nullable-Context extensions that resolve color resources to ARGB ints and return null instead of
 * a color when the context is null.
 */
package com.seltafen.fitness.utils

import android.content.Context
import androidx.core.content.ContextCompat
import com.seltafen.fitness.R

/**
 * Callers get Int? and must handle null. getSummaryStatusColor and lightBlueColor both resolve the
 * same fd_highlight resource.
 */
fun Context?.getSummaryStatusColor() =
        this?.let { ContextCompat.getColor(it, R.color.fd_highlight) }

/**
 * Each helper below follows the same pattern and differs only in the resource id it reads.
 */
fun Context?.blackColor() = this?.let { ContextCompat.getColor(it, R.color.black) }
fun Context?.whiteColor() = this?.let { ContextCompat.getColor(it, R.color.white) }
fun Context?.backGroundGrey() = this?.let { ContextCompat.getColor(it, R.color.background_gray) }
fun Context?.lightGreyColor() = this?.let { ContextCompat.getColor(it, R.color.colorPaleSkyBlue) }
fun Context?.lightBlueColor() = this?.let { ContextCompat.getColor(it, R.color.fd_highlight) }
fun Context?.blueColor() = this?.let { ContextCompat.getColor(it, R.color.water_blue) }
fun Context?.weightCardColor() = this?.let { ContextCompat.getColor(it, R.color.weight_card_start_color) }
fun Context?.electricViolet() = this?.let { ContextCompat.getColor(it, R.color.electric_violet) }
fun Context?.lavender() = this?.let { ContextCompat.getColor(it, R.color.lavender) }
fun Context?.offWhiteColor() = this?.let { ContextCompat.getColor(it, R.color.off_white) }
fun Context?.startWorkoutBottom() = this?.let { ContextCompat.getColor(it, R.color.start_workout_view_color) }
fun Context?.pausedFragStartColor() = this?.let { ContextCompat.getColor(it, R.color.black_70) }
fun Context?.orange() = this?.let { ContextCompat.getColor(it, R.color.orange) }
