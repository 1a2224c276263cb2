/*
 * Maps the app's analytics events to the Facebook SDK's standard names for registration, checkout
 * start and subscription.
 */
package com.seltafen.fitness.modules.analytics

import com.facebook.appevents.AppEventsConstants

enum class FacebookEvent(val nameValue: String) {
    CompleteRegistration(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION),
    InitiateCheckout(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT),
    Subscribe(AppEventsConstants.EVENT_NAME_SUBSCRIBE)
}
