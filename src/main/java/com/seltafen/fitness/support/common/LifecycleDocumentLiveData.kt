/*
 * Streams one Firestore document as a LiveData of T, with the snapshot listener attached only
 * while the LiveData has active observers. onActive adds the listener and keeps its registration;
 * onInactive removes it and clears the field. Each active period therefore gets its own listener,
 * and no snapshots arrive while nobody observes. Snapshots are converted to T with the document id
 * set, and errors become an error Resource.
 */
package com.seltafen.fitness.support.common

import androidx.lifecycle.LiveData

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration

class LifecycleDocumentLiveData<T : Model>(
    private val ref: DocumentReference,
    private val type: Class<T>
) : LiveData<Resource<T>>(),
    EventListener<DocumentSnapshot> {


    private var registration: ListenerRegistration? = null

    override fun onEvent(
        snapshot: DocumentSnapshot?,
        error: FirebaseFirestoreException?
    ) {
        error?.let {
            setValue(Resource(it))
            return
        }
        val model = snapshot?.toObject(type)
        model?.let {
            it.docId = snapshot!!.id
        }

        setValue(Resource(model))
    }

    override fun onActive() {
        super.onActive()
        registration = ref.addSnapshotListener(this)
    }

    override fun onInactive() {
        super.onInactive()
        registration?.let {
            it.remove()
            registration = null
        }
    }
}
