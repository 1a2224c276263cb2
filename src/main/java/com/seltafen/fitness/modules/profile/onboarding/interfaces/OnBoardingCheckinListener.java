package com.seltafen.fitness.modules.profile.onboarding.interfaces;

import com.seltafen.fitness.support.common.ProgressImageType;

import java.util.EnumMap;

/**
 * The photos step hands the taken check-in photos (path per type, null when removed) to its host.
 * Written in Java so that hosts may take the map with String or String? values.
 */
public interface OnBoardingCheckinListener {
    void onPhotoClicked(EnumMap<ProgressImageType, String> imageHashMap);
}
