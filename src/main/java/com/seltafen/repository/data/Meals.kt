package com.seltafen.repository.data

import com.seltafen.repository.core.TrainerRepository
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

/**
 * A meal plan (or supplement plan) of a day: its groups by meal category, per-category overrides
 * and the day's target macros.
 */
data class Meals(
    @get:PropertyName("display_name") @set:PropertyName("display_name") var display_name: String? = null,
    @get:PropertyName("desc") @set:PropertyName("desc") var desc: String? = null,
    @get:PropertyName("thumbnail") @set:PropertyName("thumbnail") var thumbnail: String? = null,
    @get:PropertyName("groups") @set:PropertyName("groups") var groups: List<MealGroup>? = null,
    @get:PropertyName("groups_meta") @set:PropertyName("groups_meta") var groupsMeta: Map<String, MealGroupMeta>? = null,
    @get:PropertyName("macros") @set:PropertyName("macros") var macros: Macros? = null
) {
    /**
     * The meal's key in its week, when known.
     */
    @get:Exclude @set:Exclude
    var id: String? = null

    /**
     * A missing thumbnail takes the trainer's fallback nutrition image.
     */
    fun updateThumbnail() {
        if (thumbnail.isNullOrEmpty()) {
            thumbnail = TrainerRepository.trainer?.trainer?.appConfig?.fallbackImages?.nutritionImage
        }
    }
}

/**
 * The foods (or supplements) suggested for one meal category, with its time (HH:mm) and notes.
 */
data class MealGroup(
    @get:PropertyName("type") @set:PropertyName("type") var type: String = "",
    @get:PropertyName("calories") @set:PropertyName("calories") var calories: Double? = null,
    @get:PropertyName("food_items") @set:PropertyName("food_items") var foodItems: List<FoodItem>? = null,
    @get:PropertyName("supplements") @set:PropertyName("supplements") var supplements: List<FoodItem>? = null,
    @get:PropertyName("iftime") @set:PropertyName("iftime") var iftime: String? = null,
    @get:PropertyName("notes") @set:PropertyName("notes") var notes: String? = null
)

data class MealGroupMeta(
    @get:PropertyName("calories") @set:PropertyName("calories") var calories: Double? = null
)
