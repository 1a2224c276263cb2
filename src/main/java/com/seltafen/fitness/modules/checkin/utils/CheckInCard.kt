package com.seltafen.fitness.modules.checkin.utils

/**
 * The check-in card: the check-in it is for (targetTag, yyyyMMdd or "00000000" for the first one),
 * its texts and whether tapping it starts a check-in.
 */
data class CheckInCard(
    val targetTag: String,
    val title: String,
    val subTitle: String,
    val status: CheckInState,
    val clickable: Boolean
)
