/*
 * Firestore-mapped pair of an optional quantity and document reference, with field names pinned on
 * both getter and setter.
 */
package com.seltafen.repository.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.PropertyName

data class Alternatives(@get:PropertyName("quantity") @set:PropertyName("quantity") var quantity: Double? = null, @get:PropertyName("ref") @set:PropertyName("ref") var ref : DocumentReference? = null) {
    /**
     * Lets Firestore instantiate the class before setting its fields.
     */
    constructor() : this(null,null)
}
