package com.seltafen.fitness.modules.profile.onboarding.viewmodel

import com.seltafen.fitness.modules.checkin.utils.CheckInUtils
import com.seltafen.fitness.support.common.ProgressImageType
import java.util.EnumMap

/**
 * The first check-in, made at the end of onboarding: the photos taken (if any) and the
 * measurements answered during onboarding.
 */
fun addOnBoardingCheckIn(
    targetTag: String,
    imageHashMap: EnumMap<ProgressImageType, String>?,
    identifier: String,
    viewModel: OnBoardingViewModel
) {
    val map = CheckInUtils.createCheckInMap(
        targetTag,
        imageHashMap ?: EnumMap(ProgressImageType::class.java),
        identifier,
        HashMap(viewModel.measurableMap),
        null
    )
    viewModel.uploadCheckInUseCase.execute(map)
}
