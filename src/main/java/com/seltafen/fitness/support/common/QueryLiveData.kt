/*
 * Listens to the query only while the LiveData is observed: onActive adds the snapshot listener
 * and onInactive removes it. Each snapshot becomes a fresh list of models that is emitted as a
 * whole.
 */
package com.seltafen.fitness.support.common

import androidx.lifecycle.LiveData

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

/**
 * Emits the documents matching a query as a list, each with its document id.
 */
class QueryLiveData<T : Model>(private val query: Query, private val type: Class<T>) :
    LiveData<Resource<List<T>>>(), EventListener<QuerySnapshot> {

    private var registration: ListenerRegistration? = null

    override fun onActive() {
        registration = query.addSnapshotListener(this)
    }

    override fun onInactive() {
        registration?.remove()
        registration = null
    }

    override fun onEvent(snapshot: QuerySnapshot?, error: FirebaseFirestoreException?) {
        error?.let {
            // An error replaces the last list with a failed Resource.
            setValue(Resource(it))
            return
        }
        val models = arrayListOf<T>()
        snapshot?.documents?.forEach {
            // Documents that map to null are skipped; docId is set by hand because Model excludes
            // it from mapping.
            it.toObject(type)?.let { model ->
                model.docId = it.id
                models.add(model)
            }
        }
        setValue(Resource(models))
    }
}
