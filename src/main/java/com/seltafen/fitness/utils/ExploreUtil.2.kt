package com.seltafen.fitness.utils

import com.seltafen.repository.data.ExploreDataItemItems
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.data.ExploreFood
import com.seltafen.repository.data.Food
import com.seltafen.repository.model.explorehome.ExploreRecipe

/**
 * Quantity starts at 1.0 and ingredients are always empty, so a recipe mapped here never carries
 * an ingredient list.
 */
fun ExploreRecipe.toExploreFood(): Food {
    val exploreFood = ExploreFood()
    exploreFood.id = _id
    exploreFood.ref_name = ref_name
    exploreFood.dtype = dtype
    exploreFood.displayName = title
    exploreFood.duration = duration
    exploreFood.ingredients = emptyList()
    exploreFood.macro = macros
    // A null serving is stored as an empty string, not null.
    exploreFood.serving = serving ?: ""
    exploreFood.thumbnail = thumbnail
    exploreFood.quantity = 1.0

    return exploreFood
}

/**
 * Unlike the recipe mapping, ref_name, duration and quantity are not set and keep ExploreFood's
 * defaults.
 */
fun ExploreDataItemItems.toExploreFood(): Food {
    val exploreFood = ExploreFood()
    exploreFood.id = id
    exploreFood.dtype = dtype
    exploreFood.displayName = title
    exploreFood.ingredients = emptyList()
    exploreFood.macro = macros
    exploreFood.serving = serving ?: ""
    exploreFood.thumbnail = thumbnail

    return exploreFood
}

/**
 * Only these three entry types are lockable; any other string, including an unknown one, returns
 * false.
 */
fun isLockableType(type: String): Boolean {
    return type == ExploreEntryType.RESOURCES.value ||
            type == ExploreEntryType.WORKOUTS.value ||
            type == ExploreEntryType.FOOD_RECIPES.value
}
