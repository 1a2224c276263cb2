package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.google.firebase.firestore.PropertyName

/**
 * A user's nutrition log of one day (date yyyyMMdd) and plan, with the day's total macros.
 */
data class NutritionDayWise(
    @get:PropertyName("date") @set:PropertyName("date") var date: String? = null,
    @get:PropertyName("groups") @set:PropertyName("groups") var groups: List<DayGroup>? = null,
    @get:PropertyName("macro") @set:PropertyName("macro") var macro: Macros? = null,
    @get:PropertyName("plan_id") @set:PropertyName("plan_id") var planId: String? = null,
    @get:PropertyName("type") @set:PropertyName("type") var type: String? = null
) : Model()
