package com.seltafen.repository.data

import com.google.firebase.firestore.PropertyName

/**
 * The foods logged under one meal category of a day, with their total calories.
 */
data class DayGroup(
    @get:PropertyName("calories") @set:PropertyName("calories") var calories: Double = 0.0,
    @get:PropertyName("food_items") @set:PropertyName("food_items") var foodItems: MutableList<DayFoodItem>? = null,
    @get:PropertyName("type") @set:PropertyName("type") var type: String? = null
)
