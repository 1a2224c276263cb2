/*
 * Maps one day's Firestore document onto a Model subclass, reading the short keys "ml", "sl" and
 * "wo" into meals, supplements and workout.
 */
package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.google.firebase.firestore.PropertyName

/**
 * Every property defaults to null, which gives the no-argument constructor Firestore uses, and
 * keys missing from a document leave their property null.
 */
data class Day(@get:PropertyName("id")
               @set:PropertyName("id")
               var dailyId: String? = null,
               @get:PropertyName("activity")
               @set:PropertyName("activity")
               var activity: Activity? = null,
               @get:PropertyName("ml")
               @set:PropertyName("ml")
               var meals: List<Meals>? = null,
               @get:PropertyName("sl")
               @set:PropertyName("sl")
               var supplements: List<Meals>? = null,
               @get:PropertyName("wo")
               @set:PropertyName("wo")
               var workout: List<Workout>? = null,
               @get:PropertyName("w_opt")
               @set:PropertyName("w_opt")
               var w_opt: Boolean? = null) : Model()
