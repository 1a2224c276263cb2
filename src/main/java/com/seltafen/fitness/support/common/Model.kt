package com.seltafen.fitness.support.common

import com.google.firebase.firestore.Exclude
import java.io.Serializable

/**
 * Base of the Firestore data classes. docId holds the id of the document the object was read
 * from and is never written back.
 */
abstract class Model : Serializable {

    @get:Exclude
    @set:Exclude
    var docId: String? = null

    fun withId(id: String): Model {
        docId = id
        return this
    }
}
