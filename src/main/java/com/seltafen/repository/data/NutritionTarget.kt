package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.google.firebase.firestore.PropertyName

/*

Machine Mapping class for Nutrition Target data.
 */
data class NutritionTarget(

    @get:PropertyName("calories")
    @set:PropertyName("calories")
    var calories: Double = 0.toDouble(),

    @get:PropertyName("carbs")
    @set:PropertyName("carbs")
    var carbs: Double = 0.toDouble(),

    @get:PropertyName("fat")
    @set:PropertyName("fat")
    var fat: Double = 0.toDouble(),

    @get:PropertyName("protein")
    @set:PropertyName("protein")
    var protein: Double = 0.toDouble()

) : Model()
