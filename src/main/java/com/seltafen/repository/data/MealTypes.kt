/*
 * value holds the lowercase key string of each meal type.
 */
package com.seltafen.repository.data

enum class MealTypes(val value: String) {
    MACROS("macros"),
    FOOD("food")
}
