package com.seltafen.fitness.modules.home.model

/**
 * The rows of the custom meal form; the ordinal is the row's position.
 */
enum class AddNewMealItems {
    NAME,
    SERVING_HEADER,
    SERVING_VALUE,
    SERVING_UNIT,
    SERVING_SIZE,
    NUTRITION_HEADER,
    PROTEIN,
    FAT,
    CARBS,
    CALORIES
}
