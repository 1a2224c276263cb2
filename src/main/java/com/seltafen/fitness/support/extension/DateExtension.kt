/*
 * Formats a Date with a pattern in the device's default locale.
 */
package com.seltafen.fitness.support.extension

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Date.getTimeInFormat(format: String): String = SimpleDateFormat(format, Locale.getDefault()).format(this)
