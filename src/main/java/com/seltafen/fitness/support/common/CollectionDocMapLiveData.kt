/*
 * Keeps a LiveData in step with a Firestore collection in which each document holds a map of
 * entries. Every snapshot rebuilds the whole result as document id to a map of field key to model.
 * Each field value is converted to T through a Gson JSON round trip and tagged with its document's
 * id. Listener errors are published as an error Resource instead of data.
 */
package com.seltafen.fitness.support.common

import androidx.lifecycle.LiveData

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import com.google.gson.Gson

import java.lang.reflect.Type

class CollectionDocMapLiveData<T : Model>(ref: CollectionReference, private val type: Class<T>) :
    LiveData<Resource<Map<String, Map<String, T>>>>(),
    EventListener<QuerySnapshot> {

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

        // A LinkedHashMap keeps the documents in snapshot order.
        val map = LinkedHashMap<String, Map<String, T>>()
        snapshot?.documents?.forEach {
            val data = it.data as Map<String, Any>
            val docMap = HashMap<String, T>()
            data.keys.forEach { key ->
                val json = Gson().toJsonTree(data[key])
                val value = Gson().fromJson<Any>(
                    json,
                    type as Type
                ) as T

                value.docId = it.id
                docMap[key] = value
            }
            map[it.id] = docMap

        }
        setValue(Resource(map))

    }
}
