/*
 * Mirrors a Firestore collection as a LiveData list of T. Each snapshot is converted document by
 * document, each model gets its document id through withId, and the new list replaces the previous
 * value. Listener errors become an error Resource, while a null or empty snapshot yields an empty
 * list.
 */
package com.seltafen.fitness.support.common

import androidx.lifecycle.LiveData

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

import timber.log.Timber

class CollectionLiveData<T : Model>(ref: CollectionReference, private val type: Class<T>) :
    LiveData<Resource<List<T>>>(), EventListener<QuerySnapshot> {

    init {
        ref.addSnapshotListener(this)
    }

    override fun onEvent(
        snapshot: QuerySnapshot?,
        error: FirebaseFirestoreException?
    ) {
        error?.let {
            setValue(Resource(it))
            return
        }

        Timber.tag("Firestore").d(snapshot?.toObjects(type).toString())
        val models = arrayListOf<T>()
        if (!(snapshot == null || snapshot.isEmpty)) {
            snapshot.documents.forEach {
                models.add(it.toObject(type)?.withId(it.id) as T)
            }
        }
        setValue(Resource(models))
    }
}
