/*
 * Adds helpers for nutrition rows: one tells whether a row's food is a recipe wrap, and the other
 * turns a serving amount into short display text.
 */
package com.seltafen.fitness.nutrition

import com.seltafen.fitness.support.extension.format
import com.seltafen.repository.components.FoodRecipeWrap

fun FoodItemCell.isAssignedMeal(): Boolean {
    return this.food != null && this.food is FoodRecipeWrap
}

// Snaps the two-digit fraction to the nearest quarter when close to one, otherwise falls back to one decimal
fun Double.formatServing() : String {
    val toFormat : String = this.format(2)
    if(toFormat.contains(".")) {
        val temp = toFormat.split(".")
        var value = 0
        if (temp.size > 1) {
            var whole = temp[0].toInt()
            if (temp[1].toInt() in 22 until 28) {
                value = 25
            } else if (temp[1].toInt() in 47 until 54) {
                value = 5
            } else if (temp[1].toInt() in 72 until 78) {
                value = 75
            } else if (temp[1].toInt() in 97 until 100) {
                // For example, a fraction of 98 in 2.98 raises whole to 3 and leaves value at 0,
                // so the result is "3"; 1.26 gives "1.25".
                whole++
            } else {
                // Fractions outside every band, such as 10 in 1.10, use one decimal instead.
                return format(1);
            }
            return if(value > 0) {
                "${whole}.${value}"
            }else{
                "${whole}"
            }
        }
    }
    return format(1)
}
