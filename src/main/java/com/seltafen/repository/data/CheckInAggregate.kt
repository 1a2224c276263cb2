package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.google.firebase.firestore.PropertyName

/**
 * The plan's check-ins aggregate as written: check-in document references keyed by yyyyMMdd.
 */
data class CheckInAggregate(
    @get:PropertyName("data") @set:PropertyName("data") var data: HashMap<String, Any>? = null
) : Model()

/**
 * The same aggregate as read back.
 */
data class CheckInAggregates(
    @get:PropertyName("data") @set:PropertyName("data") var data: HashMap<String, Any?>? = null
) : Model()
