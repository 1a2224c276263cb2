package com.seltafen.repository.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

/**
 * One logged food of a day group: a reference to the food, how much of it and its macros for that
 * amount.
 */
data class DayFoodItem(
    @get:PropertyName("macro") @set:PropertyName("macro") var macro: Macros? = null,
    @get:PropertyName("quantity") @set:PropertyName("quantity") var quantity: Double = 1.0,
    @get:PropertyName("ref") @set:PropertyName("ref") var ref: DocumentReference? = null,
    @get:PropertyName("serving") @set:PropertyName("serving") var serving: String? = null,
    @get:PropertyName("serving_id") @set:PropertyName("serving_id") var servingId: String? = null,
    @get:PropertyName("serving_size") @set:PropertyName("serving_size") var servingSize: Double = 0.0,
    @get:PropertyName("serving_unit") @set:PropertyName("serving_unit") var servingUnit: String? = null,
    @get:PropertyName("selected_type") @set:PropertyName("selected_type") var selectedType: String? = null,
    @get:PropertyName("serving_type") @set:PropertyName("serving_type") var servingType: String? = null
) {
    /** The logged serving: id, label, one unit's size (servingSize holds all units), quantity and how it was entered. */
    @Exclude
    fun getServingObj(): Serving =
        Serving(servingId, serving, servingSize / (quantity.takeIf { it != 0.0 } ?: 1.0), quantity, selectedType = selectedType)
}
