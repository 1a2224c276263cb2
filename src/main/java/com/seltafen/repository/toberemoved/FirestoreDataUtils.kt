/*
 * Reads Firestore data and turns documents into Model objects, returned either wrapped in Resource
 * or Result or directly from suspending calls. One-shot readers await a Task, while the observable
 * variants attach a snapshot listener, act on its first event and then remove it.
 * observableQueryResult instead keeps its listener and passes every event to a callback. Most
 * converters copy the snapshot id into the item's docId. Failures come back as Resource(e) or
 * Result.Error, or are thrown from the suspended call.
 */
package com.seltafen.repository.toberemoved

import com.seltafen.fitness.support.common.Model
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.common.Result
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import kotlinx.coroutines.tasks.await
import timber.log.Timber
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

fun getFirestoreInstance(): FirebaseFirestore = Firebase.firestore

/**
 * Awaits the query and converts all documents in one toObjects call. Unlike the other readers, it
 * does not assign docId. Any failure, whether in the fetch or the conversion, is returned as
 * Resource(e).
 */
suspend fun <T : Model> CollectionReference.getData(type: Class<T>): Resource<List<T>> {
    return try {
        val data: QuerySnapshot = this.get().await()
        val items: List<T> = data.toObjects(type)
        Resource(items)
    } catch (e: Exception) {
        Resource(e)
    }
}

suspend fun <T : Model> DocumentReference.getData(type: Class<T>): Resource<T> {
    return try {
        val snapshot: DocumentSnapshot = this.get().await()
        // toObject gives null for a document that does not exist, so the safe call skips setting
        // docId in that case.
        val item:T ?= snapshot.toObject<T>(type)
        item?.docId = snapshot.id
        Timber.tag("Firestore").d(item.toString())
        Resource(item)
    } catch (e: Exception) {
        Resource(e)
    }
}

/**
 * Each top-level field of one document becomes one map entry, keyed by the field name. For
 * example, document "abc" with fields x and y yields x→item and y→item, and both items have docId
 * "abc".
 */
suspend fun <T : Model> DocumentReference.getMapData(type: Class<T>)
        : Resource<HashMap<String, T>> {
    return try {
        val snapshot: DocumentSnapshot? = this.get().await()
        // A missing snapshot or an empty document gives a null rawMap, so the result is an empty
        // map.
        val rawMap = snapshot?.data as HashMap<String, Any>?
        val map = hashMapOf<String, T>()
        rawMap?.let {
            // Each field value is converted to T through its JSON form
            for (entry in rawMap) {
                // Gson serializes the raw Firestore value, usually a nested map, and parses it
                // back as the requested class. A field whose shape does not fit that class throws,
                // and the whole call then returns Resource(e).
                val json = Gson().toJsonTree(rawMap[entry.key])
                val item: T = Gson().fromJson<Any>(json, type as Type) as T
                item.docId = snapshot!!.id
                map[entry.key] = item
            }
        }
        Timber.tag("Firestore").d(map.toString())
        Resource(map)
    } catch (e: Exception) {
        Resource(e)
    }
}

/**
 * Throws IllegalArgumentException when the snapshot is null or the document converts to null.
 */
inline fun <reified T : Model> DocumentSnapshot?.toType(): T =
    requireNotNull(requireNotNull(this).toObject(T::class.java))

/**
 * Suspends until the Task completes and then resumes exactly once, either with the result or with
 * the task's exception.
 */
suspend fun <T> Task<T>.awaitTaskResult(): T = suspendCoroutine { continuation ->
    addOnCompleteListener {
        if (it.isSuccessful) {
            continuation.resume(it.result as T)
        }
        else {
            continuation.resumeWithException(it.exception!!)
        }
    }
}


/**
 * A null snapshot yields Success with an empty list. Otherwise each document is converted and
 * given its id as docId.
 */
inline fun <reified T : Model> resultToList(result: QuerySnapshot?): Result<Exception, List<T>> {
    val list = ArrayList<T>()
    if (result != null) {
        result.forEach {
            val item: T = it.toObject(T::class.java)
            item.docId = it.id
            list.add(item)
        }
    }
    return try {
        Result.Success(list)
    } catch (e: Exception) {
        Result.Error(e)
    }
}

/**
 * Inline and reified so that T::class.java is available inside the listener. Conversion problems,
 * including a document that converts to null, resume with an exception, so the caller sees them
 * thrown.
 */
suspend inline fun <reified T : Model> Task<QuerySnapshot>.awaitQueryResult(): List<T> =
    suspendCoroutine { continuation ->
        addOnCompleteListener { task ->
            if (task.isSuccessful) {
                try {
                    val querySnapShot = requireNotNull(task.result)
                    requireNotNull(querySnapShot.documents)
                    continuation.resume(querySnapShot.documents.map { document ->
                        val element = requireNotNull(requireNotNull(document).toObject(T::class.java))
                        element.docId = document.id
                        element
                    })
                } catch (e: Exception) {
                    continuation.resumeWithException(e)
                }
            } else {
                continuation.resumeWithException(task.exception!!)
            }
        }
    }



suspend inline fun <reified T : Model> Task<DocumentSnapshot>.awaitDocumentResult(): T? =
    suspendCoroutine { continuation ->
        addOnCompleteListener { task ->
            if (task.isSuccessful) {
                try {
                    // Because a missing document makes requireNotNull throw, the caller receives
                    // an exception here rather than a null result.
                    val document = requireNotNull(task.result)
                    val element = requireNotNull(document.toObject(T::class.java))
                    element.docId = document.id
                    continuation.resume(element)
                } catch (e: Exception) {
                    continuation.resumeWithException(e)
                }
            } else continuation.resumeWithException(task.exception!!)
        }
    }

suspend inline fun <reified T : Model> DocumentReference.observableDocumentResult(): T? =
    suspendCoroutine { continuation ->
        var resumed = false
        var registration: ListenerRegistration? = null
        // The listener removes itself on its first event. The resumed flag stops any later
        // delivery from resuming the continuation a second time, which would throw.
        registration = addSnapshotListener { snapShot, error ->
            registration?.remove()
            if (resumed) return@addSnapshotListener
            resumed = true
            if (error != null) {
                continuation.resumeWithException(error)
                return@addSnapshotListener
            }
            try {
                val documentSnapshot = requireNotNull(snapShot)
                val element = requireNotNull(documentSnapshot.toObject(T::class.java))
                element.docId = documentSnapshot.id
                continuation.resume(element)
            } catch (e: TypeCastException) {
                continuation.resumeWithException(e)
            }
        }
    }

fun observableQueryResult(query: Query, callBack: (Result<Exception, QuerySnapshot>) -> Unit): ListenerRegistration {
    // The callback runs on every snapshot event, both updates and errors, until the returned
    // registration is removed.
    return query.addSnapshotListener { snapShot, error ->
        if (error == null) {
            callBack(
                try {
                    requireNotNull(snapShot)
                    try {
                        Result.Success(snapShot)
                    } catch (e: Exception) {
                        Result.Error(e)
                    }
                } catch (e: TypeCastException) {
                    Result.Error(e)
                }
            )
        }
        else {
            callBack(
                try {
                    // Rethrowing the Firestore error and catching it as Exception turns it into
                    // Result.Error for the callback.
                    throw error
                } catch (e: Exception) {
                    Result.Error(e)
                }
            )
        }
    }
}

/**
 * Uses the same one-shot listener pattern as observableDocumentResult, applied to a whole
 * collection. The list keeps snapshot order, and an empty collection gives an empty list.
 */
suspend inline fun <reified T : Model> CollectionReference.observableCollectionResult(): List<T> =
    suspendCoroutine { continuation ->
        var resumed = false
        var registration: ListenerRegistration? = null
        registration = addSnapshotListener { snapShot, error ->
            registration?.remove()
            if (resumed) return@addSnapshotListener
            resumed = true
            if (error != null) {
                continuation.resumeWithException(error)
                return@addSnapshotListener
            }
            try {
                val querySnapShot = requireNotNull(snapShot)
                requireNotNull(querySnapShot.documents)
                val elements: List<T> =
                    querySnapShot.documents.map { document ->
                        val element: T = requireNotNull(requireNotNull(document).toObject(T::class.java))
                        element.docId = document.id
                        element
                    }
                continuation.resume(elements)
            } catch (e: TypeCastException) {
                continuation.resumeWithException(e)
            }
        }
    }
