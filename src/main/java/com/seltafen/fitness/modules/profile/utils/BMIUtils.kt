package com.seltafen.fitness.modules.profile.utils

import com.seltafen.repository.data.config.BMIInfo
import com.seltafen.repository.util.ConfigUtils

object BMIUtils {

    /**
     * Body mass index from height in metres and weight in kilograms.
     */
    fun calculateBMI(height: Double, weight: Float): Float = (weight / (height * height)).toFloat()

    /**
     * BMI ranges from the app config, each applying below its upper bound.
     */
    fun getBMIConfigList(): List<BMIInfo>? = ConfigUtils.getBMIConfigList()
}
