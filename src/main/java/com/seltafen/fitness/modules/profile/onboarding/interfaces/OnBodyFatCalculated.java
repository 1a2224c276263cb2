package com.seltafen.fitness.modules.profile.onboarding.interfaces;

import com.seltafen.repository.data.SUBTYPES;

import java.util.HashMap;

/**
 * The body-fat calculator hands its result and the measurements it used to its host. Written in
 * Java so that hosts may take the measurements as HashMap of Double or of Double?.
 */
public interface OnBodyFatCalculated {
    void onCalculated(String value, HashMap<SUBTYPES, Double> data);
}
