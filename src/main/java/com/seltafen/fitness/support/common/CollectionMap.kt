/*
 * Publishes a Firestore collection as a map from document id to model, rebuilt in snapshot order
 * on each snapshot. A document that cannot be converted is logged and stored as a freshly created
 * T, so every id in the snapshot still appears. Values go out through postValue, and a null
 * snapshot is sent as an empty map.
 */
package com.seltafen.fitness.support.common

import androidx.lifecycle.LiveData

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

import timber.log.Timber

class CollectionMap<T : Model>(ref: CollectionReference, private val type: Class<T>) :
    LiveData<Resource<Map<String, T>>>(), EventListener<QuerySnapshot> {

    init {
        ref.addSnapshotListener(this)
    }

    override fun onEvent(query: QuerySnapshot?, error: FirebaseFirestoreException?) {
        val map = LinkedHashMap<String, T>()
        if (query == null) {
            postValue(Resource(hashMapOf()))
            return
        }
        query.documents.forEach {
            try {
                map[it.id] = it.toObject(type) as T
            } catch (e: Exception) {
                Timber.e(e)
                // Documents that fail to map are replaced by an empty instance
                map[it.id] = type.newInstance()
            }
        }
        postValue(Resource(map))
    }
}
