package com.seltafen.fitness.support.common

import androidx.lifecycle.LiveData

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

/**
 * Emits the raw snapshots of a collection, keyed by document id in snapshot order.
 */
class RawCollectionLiveData(ref: CollectionReference) :
    LiveData<Resource<HashMap<String, DocumentSnapshot>>>(), EventListener<QuerySnapshot> {

    init {
        ref.addSnapshotListener(this)
    }

    override fun onEvent(snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
        error?.let {
            setValue(Resource(it))
            return
        }
        val map = LinkedHashMap<String, DocumentSnapshot>()
        snapshot?.documents?.forEach { map[it.id] = it }
        setValue(Resource(map))
    }
}
