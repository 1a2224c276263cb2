/*
 * Moshi models of an explore meal plan, from the plan down to each food and its alternatives. A
 * mapper turns one planned food into an ExploreFood returned as Food, with null values replaced by
 * fixed defaults.
 */
package com.seltafen.repository.model.explorehome

import com.seltafen.repository.data.ExploreFood
import com.seltafen.repository.data.Food
import com.seltafen.repository.data.Macros
import com.squareup.moshi.Json

/**
 * The plan sits under the mealplan key of the reply.
 */
data class ExploreMealPlanResponse(@Json(name = "mealplan") val mealplan: ExploreMealPlan)

/**
 * Every field is nullable, so parts of the plan may be missing.
 */
data class ExploreMealPlan(
    @Json(name = "title") val title: String? = null,
    @Json(name = "description") val description: String? = null,
    @Json(name = "thumbnail") val thumbnail: String? = null,
    @Json(name = "type") val type: String? = null,
    @Json(name = "diet_type") val diet_type: String? = null,
    @Json(name = "macros") val macros: Macros? = null,
    @Json(name = "groups") val groups: List<ExploreMealGroup>? = null
)

/**
 * One meal of the plan; iftime is the meal time as "HH:mm".
 */
data class ExploreMealGroup(
    @Json(name = "type") val type: String? = null,
    @Json(name = "iftime") val iftime: String = "",
    @Json(name = "calories") val calories: Double? = null,
    @Json(name = "notes") val notes: String? = null,
    @Json(name = "food_items") val food_items: List<ExploreMealFoodItem>? = null
)

/**
 * A food of a meal group. When alternatives is set, the food is replaced by them.
 */
data class ExploreMealFoodItem(
    @Json(name = "data") val data: ExploreMealFood? = null,
    @Json(name = "quantity") val quantity: Double? = null,
    @Json(name = "alternatives") val alternatives: List<ExploreMealFoodItem>? = null
)

/**
 * Raw food data of a meal group entry; toExploreFood copies it onto ExploreFood.
 */
data class ExploreMealFood(
    @Json(name = "_id") val _id: String? = null,
    @Json(name = "ref_name") val ref_name: String? = null,
    @Json(name = "title") val title: String? = null,
    @Json(name = "duration") val duration: Long? = null,
    @Json(name = "thumbnail") val thumbnail: String? = null,
    @Json(name = "dtype") val dtype: String? = null,
    @Json(name = "serving") val serving: String? = null,
    @Json(name = "serving_size") val serving_size: Double? = null,
    @Json(name = "serving_unit") val serving_unit: String? = null,
    @Json(name = "macros") val macros: Macros? = null
)

/**
 * Maps like ExploreRecipe.toExploreFood, with the planned quantity (1.0 when absent) and the
 * serving size and unit.
 */
fun ExploreMealFood.toExploreFood(quantity: Double?): Food {
    // Built as ExploreFood and returned as its Food type.
    val food = ExploreFood()
    food.id = _id
    food.ref_name = ref_name
    food.dtype = dtype
    food.displayName = title
    food.duration = duration
    // Planned foods carry no ingredient list.
    food.ingredients = emptyList()
    food.macro = macros
    // A missing serving text, serving size or serving unit becomes "", 0.0 or "" respectively,
    // instead of null.
    food.serving = serving ?: ""
    food.thumbnail = thumbnail
    // For example, a null quantity gives 1.0, while 2.5 stays 2.5.
    food.quantity = quantity ?: 1.0
    food.servingSize = serving_size ?: 0.0
    food.eServingUnit = serving_unit ?: ""
    return food
}
