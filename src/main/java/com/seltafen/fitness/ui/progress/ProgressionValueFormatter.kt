package com.seltafen.fitness.ui.progress

import com.seltafen.fitness.support.utils.NumberFormatter
import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Labels an entry index with its label; without one, shows the value itself.
 */
class ProgressionValueFormatter(private val labels: List<String>) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String =
        labels.getOrNull(value.toInt()) ?: NumberFormatter.formatNumber(value.toDouble())
}
