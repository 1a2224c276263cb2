/*
 * Turns one Firestore document whose fields each hold a serialized model into a LiveData map from
 * field name to T. Each field value is converted through a Gson JSON tree into type and given the
 * document's id. A field that fails to convert is logged and left out, so the map holds only the
 * fields that parsed. A missing document yields an empty map, and listener errors become an error
 * Resource.
 */
package com.seltafen.fitness.support.common

import androidx.lifecycle.LiveData

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.gson.Gson

import java.lang.reflect.Type

import timber.log.Timber

class DocumentMapLiveData<T : Model>(ref: DocumentReference, private val type: Class<T>) :
    LiveData<Resource<HashMap<String, T>>>(),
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

        val map = snapshot?.data as HashMap<String, Any>?
        val hashMap = HashMap<String, T>()
        if (map != null) {
            for (item in map.keys) {
                try {

                    val json = Gson().toJsonTree(map[item])
                    val value = Gson().fromJson<Any>(json, type as Type) as? T
                    value?.let {
                        value.docId = snapshot!!.id
                        hashMap[item] = value
                    }

                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
        setValue(Resource(hashMap))
    }
}
