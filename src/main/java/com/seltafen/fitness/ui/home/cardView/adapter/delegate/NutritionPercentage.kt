package com.seltafen.fitness.ui.home.cardView.adapter.delegate

/**
 * consumed as a whole percent of target; 0 without a positive target.
 */
fun getPercentage(consumed: Double?, target: Double?): Int {
    if (target == null || target <= 0.0) return 0
    return ((consumed ?: 0.0) / target * 100).toInt()
}
