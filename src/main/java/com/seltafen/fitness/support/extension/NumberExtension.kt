/*
 * Helpers that turn numbers into display strings and strings back into numbers, using the device's
 * default locale for separators. The DecimalFormat-based format overloads return an empty string
 * if formatting throws, and the parsers fall back to zero instead of throwing.
 * roundedValueAfterDecimal chains format(2) with localeDouble, so both must agree on the locale's
 * decimal separator.
 */
package com.seltafen.fitness.support.extension

import com.seltafen.fitness.support.utils.NumberFormatter
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Pads the integer with leading zeros to the given width, e.g. 7.roundTo(3) gives "007", so the
 * argument acts as a width.
 */
fun Number.roundTo(numFractionDigits: Int): String {
    val formatted = "%0" + numFractionDigits + "d"
    return String.format(formatted, this)
}

//To show comma on any number value
fun Number.format(): String {
    return NumberFormatter.formatNumber(this.toDouble())
}

fun Double.format(numFractionDigits: Int): String {
    // With zero digits the value is rounded first with roundToInt, so 2.5 becomes 3 before the "#"
    // pattern prints it.
    val value = if (numFractionDigits == 0) this.roundToInt().toDouble() else this
    return try {
        // Optional # digits drop trailing zeros: with two digits 2.50 prints "2.5" and 3.14159
        // prints "3.14".
        val pattern =
            if (numFractionDigits == 0) "#" else "#." + "#".repeat(numFractionDigits)
        val decimalFormatSymbols =
            DecimalFormatSymbols.getInstance(Locale.getDefault())
        val decimalFormat = DecimalFormat(pattern, decimalFormatSymbols)
        decimalFormat.format(value)
    } catch (e: Exception) {
        ""
    }
}

//To show decimal value on ui
fun Double.format(precision: Int, roundingMode: RoundingMode): String {
    // Zero precision skips DecimalFormat and rounds ties upward, ignoring roundingMode.
    if (precision == 0) return this.roundToInt().toString()
    return try {
        // The leading 0 keeps one integer digit, so 0.5 prints "0.5"; with precision 1, 1.25 gives
        // "1.3" under HALF_UP and "1.2" under HALF_DOWN.
        val pattern = "0." + "#".repeat(precision)
        val decimalFormatSymbols =
            DecimalFormatSymbols.getInstance(Locale.getDefault())
        val format = DecimalFormat(pattern, decimalFormatSymbols)
        format.roundingMode = roundingMode
        format.format(this)
    } catch (e: Exception) {
        ""
    }
}

//To show decimal value on ui
fun Float.format(precision: Int, roundingMode: RoundingMode): String {
    if (precision == 0) return this.roundToInt().toString()
    return try {
        val pattern = "0." + "#".repeat(precision)
        val decimalFormatSymbols =
            DecimalFormatSymbols.getInstance(Locale.getDefault())
        val format = DecimalFormat(pattern, decimalFormatSymbols)
        format.roundingMode = roundingMode
        format.format(this)
    } catch (e: Exception) {
        ""
    }
}

fun String.localeDouble(): Double {
    // Blank input, an unparsable string and a null parse result all give 0.0; "1,5" reads as 1.5
    // in a comma-decimal locale.
    return if (this.trim().isEmpty()) 0.0 else {
        try {
            DecimalFormat.getInstance(Locale.getDefault()).parse(this)?.toDouble() ?: 0.0
        } catch (e: Exception) {
            0.0
        }
    }
}

/**
 * Only NumberFormatException is caught, which covers non-digits and values outside Int range, e.g.
 * "12a" returns the fallback.
 */
fun String.toSafeInt(fallback: Int = 0): Int =
    try {
        this.toInt()
    } catch (e: NumberFormatException) {
        fallback
    }

fun String.toSafeLong(fallback: Long = 0): Long =
    try {
        this.toLong()
    } catch (e: NumberFormatException) {
        fallback
    }

fun Double.addSeparator(): String {
    val formatter = NumberFormat.getNumberInstance(Locale.getDefault())
    return formatter.format(this)
}

fun Double.toDecimalOrIntString(numFractionDigits: Int = 2): String {
    val value = this.toInt()
    // A whole value prints without decimals (5.0 gives "5"); otherwise it rounds half-up, so 5.125
    // gives "5.13".
    return if (value.toDouble() == this) this.toInt().toString() else this.format(
        numFractionDigits,
        RoundingMode.HALF_UP
    )
}

fun String.toCommaReadableString(): String {
    var commaReadableString = this
    this.toDoubleOrNull()?.run {
        commaReadableString = NumberFormat.getNumberInstance(Locale.getDefault()).format(this)
    }
    return commaReadableString
}

/**
 * Nearest quarter: 2.3 × 4 = 9.2 rounds to 9, and 9 / 4.0 = 2.25.
 */
fun Double.roundToDecimalForth(): Double = (Math.round(this * 4) / 4.0)

/**
 * From 1000 a k suffix is added: 1234 gives "1.23k", 12345 gives "12.3k", and 2000 gives "2k"
 * because trailing zeros are dropped.
 */
fun Int.stringifyToThousands(): String = when {
    this in 0..999 -> this.toString()
    this in 1000..9999 -> (toDouble() / 1000).format(2) + "k"
    this in 10000..99999 -> (toDouble() / 1000).format(1) + "k"
    else -> (toDouble() / 1000).format(1) + "k"
}

fun Double.toDoubleOrInt(): String {
    // Whole numbers lose the ".0" from toString, so 10.0 gives "10"; others go through format(2),
    // e.g. 2.456 gives "2.46".
    return if (this.toString().endsWith(".0")) {
        this.toString().replace(".0", "")
    } else {
        this.format(2)
    }
}

fun Number.toCommaReadableValue(): String {
    return String.format("%,d", this)
}

fun Double.roundedValueAfterDecimal(): Int {
    // Rounding through format(2) and localeDouble first gives two places: 3.456 becomes "3.46" and
    // then 3.46.
    val value = this.format(2).localeDouble()
    val decimalPart = value - value.toInt()
    // roundToInt absorbs floating error in 3.46 − 3, giving 46; a negative input gives a negative
    // result.
    return (decimalPart * 100).roundToInt()
}
