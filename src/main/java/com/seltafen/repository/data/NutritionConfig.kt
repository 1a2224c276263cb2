package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.google.firebase.firestore.PropertyName

/*
Model class for Nutrition Config data.
 */
data class NutritionConfig(

    @get:PropertyName("show_extra_calories")
    @set:PropertyName("show_extra_calories")
    var showExtraCalories: Boolean? = false

) : Model()
