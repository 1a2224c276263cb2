/*
 * Streams one Firestore document as a LiveData of T. Each snapshot is converted with toObject, and
 * the model is stamped with the document id. Listener errors are published as an error Resource.
 * If the document does not exist, toObject returns null and a Resource holding null is published.
 */
package com.seltafen.fitness.support.common

import androidx.lifecycle.LiveData

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException

class DocumentLiveData<T : Model>(ref: DocumentReference, private val type: Class<T>) :
    LiveData<Resource<T>>(),
    EventListener<DocumentSnapshot> {

    init {
        ref.addSnapshotListener(this)
    }

    override fun onEvent(
        snapshot: DocumentSnapshot?,
        error: FirebaseFirestoreException?
    ) {
        error?.let {
            setValue(Resource(it))
            return
        }
        val model = snapshot?.toObject(type)
        model?.docId = snapshot!!.id
        setValue(Resource(model))
    }
}
