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
 * The same aggregate as read back; photos tells, by yyyyMMdd, whether that check-in has photos.
 */
data class CheckInAggregates(
    @get:PropertyName("data") @set:PropertyName("data") var data: HashMap<String, Any?>? = null,
    @get:PropertyName("photos") @set:PropertyName("photos") var photos: HashMap<String, Boolean>? = null
) : Model()
