package com.seltafen.fitness.nutrition.vms

/**
 * The food lists; sent between screens as the ordinal under "key_mode".
 */
enum class SECTION {
    MEAL_PLAN,
    RECENT,
    MY_FOOD,
    SEARCH,
    TRAINER_FOOD,
    BROWSE_RECIPE
}
