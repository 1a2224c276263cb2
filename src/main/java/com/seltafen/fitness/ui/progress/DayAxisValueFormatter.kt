package com.seltafen.fitness.ui.progress

import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Labels an x position (an entry index) with its date label; "" outside the labels.
 */
class DayAxisValueFormatter(private val labels: List<String>) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String = labels.getOrNull(value.toInt()) ?: ""
}
