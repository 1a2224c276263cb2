/*
 * Listens to a whole collection only while observed and emits its documents unconverted, as a map
 * from id to snapshot. onActive registers the listener once, even if called again before
 * onInactive, which removes it. An error is emitted instead of data; a null snapshot without an
 * error gives an empty map.
 */
package com.seltafen.fitness.support.common

import androidx.lifecycle.LiveData

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

/**
 * Emits the raw snapshots of a collection, keyed by document id in snapshot order.
 */
class RawCollectionLiveData(ref: CollectionReference) :
    LiveData<Resource<HashMap<String, DocumentSnapshot>>>(), EventListener<QuerySnapshot> {

    private val collection = ref
    private var registration: ListenerRegistration? = null

    override fun onActive() {
        super.onActive()
        if (registration == null) {
            registration = collection.addSnapshotListener(this)
        }
    }

    override fun onInactive() {
        super.onInactive()
        registration?.remove()
        registration = null
    }

    override fun onEvent(snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
        error?.let {
            setValue(Resource(it))
            return
        }
        // LinkedHashMap keeps snapshot order and still is the HashMap the type asks for.
        val map = LinkedHashMap<String, DocumentSnapshot>()
        snapshot?.documents?.forEach { map[it.id] = it }
        setValue(Resource(map))
    }
}
