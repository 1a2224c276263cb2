package com.seltafen.fitness.ui.views

import android.text.InputFilter
import android.text.Spanned

class DecimalDigitsInputFilter(
    private val decimalDigits: Int,
    private val maxLengthBeforeDecimal: Int = -1
) : InputFilter {

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val destLength = dest.length
        // Typing "." into an empty field yields "0.".
        if (destLength == 0 && source == ".") {
            return "0."
        }
        var dotPos = -1
        var len = destLength
        for (i in 0 until len) {
            val c = dest[i]
            // A comma counts as a decimal separator too.
            if (c == '.' || c == ',') {
                dotPos = i
                break
            }
        }
        // Check max length before decimal(lhs part) length
        if (maxLengthBeforeDecimal != -1) {
            // Check source is not "." && dest doesn't have "." && Current length == max length allowed
            // Simply return without updating dest
            if (source != "." && dotPos == -1 && destLength == maxLengthBeforeDecimal) {
                // An empty result rejects the typed text, while null accepts it.
                return ""
            }
        }
        if (dotPos >= 0) {
            if ((source == "." || source == ",")) {
                return ""
            }
            // Edits before the decimal separator are not limited
            if (dend <= dotPos) return null
            // This length counts the decimal digits after the edit. Typing one digit into "12.34"
            // gives 5 + 1 - 2 - 1 = 3, which exceeds 2, so a third decimal digit is refused.
            len = destLength - (dend - dstart) + (end - start) - dotPos - 1
            if (len > decimalDigits) {
                return ""
            }
        }
        return null
    }
}
