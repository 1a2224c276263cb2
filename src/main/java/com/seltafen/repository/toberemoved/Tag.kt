/*
 * Holds one tag, mapped to Firestore through the snake_case names set on each getter and setter.
 */
package com.seltafen.repository.toberemoved

import com.seltafen.fitness.support.common.Model
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

data class Tag (
    @get:PropertyName("value") @set:PropertyName("value") var value: String,
    @get:PropertyName("order") @set:PropertyName("order") var order: Int,
    @get:PropertyName("sub_op") @set:PropertyName("sub_op") var subOp: String,
    @SerializedName(value = "unit_type") @get:PropertyName(
        "unit_type"
    ) @set:PropertyName("unit_type") var unitType: String
) : Model()
