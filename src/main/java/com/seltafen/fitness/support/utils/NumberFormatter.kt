/*
 * Formats numbers for display, either locale-aware with at most one decimal or shortened with a
 * "k" suffix for thousands.
 */
package com.seltafen.fitness.support.utils

import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.extension.toDecimalOrIntString
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale
import java.util.NavigableMap
import java.util.TreeMap

object NumberFormatter {

    private val suffixes: NavigableMap<Long, String> = TreeMap()

    init {
        suffixes[1000L] = "k"
    }

    /**
     * Rounds to one decimal, parses back, then reformats with locale grouping, so in a US locale
     * 1234.56 gives "1,234.6". Any exception gives an empty string.
     */
    fun formatNumber(number: Double): String = try {
        val df = DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.getDefault()))
        val rounded = df.format(number)
        val d = rounded.localeDouble()
        NumberFormat.getNumberInstance(Locale.getDefault()).format(d)
    } catch (e: Exception) {
        ""
    }

    fun formatActivityReadable(value: Long): String {
        // Negating Long.MIN_VALUE would overflow, so it is shifted by one first.
        if (value == Long.MIN_VALUE) {
            return formatActivityReadable(Long.MIN_VALUE + 1)
        }
        if (value < 0) {
            return "-" + formatActivityReadable(-value)
        }
        // Returning here also makes sure floorEntry below finds the only key, 1000, and never
        // returns null.
        if (value < 1000) {
            return value.toString()
        }

        val e: Map.Entry<Long, String> = suffixes.floorEntry(value)
        val divideBy = e.key
        val suffix = e.value

        // Cuts to the whole number of tenths. For 1530 the entry is 1000 and "k", so d is 15.3 and
        // truncated becomes 15. The result is 15 / 10 through toDecimalOrIntString plus "k". If
        // the parse fails, the untruncated d is used.
        val d = (value / (divideBy / 10.0))
        var truncated = d
        try {
            val decimalSplit = d.toString().substring(0, d.toString().indexOf(".") + 1)
            truncated = decimalSplit.localeDouble()
        } catch (e: Exception) {
        }

        val hasDecimal = truncated < 100 && truncated / 10.0 != truncated / 10
        return if (hasDecimal) "" + truncated / 10.0 + suffix else (truncated / 10).toDecimalOrIntString() + suffix
    }
}
