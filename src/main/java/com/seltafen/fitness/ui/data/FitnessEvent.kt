package com.seltafen.fitness.ui.data

import com.seltafen.fitness.support.common.BaseEventClass

/**
 * Posted when a tracker has been connected or disconnected.
 */
class FitnessEvent(val tracker: FitnessTracker) : BaseEventClass()
