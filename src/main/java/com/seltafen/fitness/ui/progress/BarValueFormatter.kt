package com.seltafen.fitness.ui.progress

import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Bar values and the value axis as whole numbers.
 */
class BarValueFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String = value.toInt().toString()
}
