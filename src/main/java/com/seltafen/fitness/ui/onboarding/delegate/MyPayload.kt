package com.seltafen.fitness.ui.onboarding.delegate

/**
 * The form rows' partial update (new unit text), shared with the generic form delegates.
 */
typealias MyPayload = com.seltafen.fitness.ui.genericDelegates.MyPayload
