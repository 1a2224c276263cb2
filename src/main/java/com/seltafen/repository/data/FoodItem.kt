/*
 * Maps one food entry from Firestore, holding a quantity, alternatives and a document reference.
 */
package com.seltafen.repository.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.PropertyName

/**
 * All fields default to null, so Firestore can build it through the generated no-argument
 * constructor.
 */
data class FoodItem(@get:PropertyName("alternatives") @set:PropertyName("alternatives") var alternatives: List<Alternatives>? = null,
                    @get:PropertyName("quantity") @set:PropertyName("quantity") var quantity: Double? = null,
                    @get:PropertyName("ref") @set:PropertyName("ref") var ref: DocumentReference? = null)
