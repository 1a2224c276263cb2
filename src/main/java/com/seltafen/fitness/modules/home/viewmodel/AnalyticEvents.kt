package com.seltafen.fitness.modules.home.viewmodel

import com.seltafen.repository.util.AnalyticsUtils

/**
 * Logs eventName with one parameter, header = eventValue.
 */
fun logAnalyticEventBlock(header: String, eventName: String, eventValue: String) {
    AnalyticsUtils.logEvent(eventName, hashMapOf(header to eventValue))
}
