/*
 * Gives the Facebook SDK's standard parameter keys for a summed value and its currency.
 */
package com.seltafen.fitness.modules.analytics

import com.facebook.appevents.AppEventsConstants

enum class FacebookEventParam(val key: String) {
    Value(AppEventsConstants.EVENT_PARAM_VALUE_TO_SUM),
    Currency(AppEventsConstants.EVENT_PARAM_CURRENCY)
}
