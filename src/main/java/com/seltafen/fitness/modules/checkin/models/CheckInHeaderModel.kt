package com.seltafen.fitness.modules.checkin.models

import com.seltafen.fitness.modules.checkin.utils.CheckInCard

/**
 * The check-in card at the top of the timeline, with its week and date texts.
 */
class CheckInHeaderModel(
    val week: String?,
    val date: String?,
    val checkInCard: CheckInCard,
    val showBottomConnector: Boolean
)
