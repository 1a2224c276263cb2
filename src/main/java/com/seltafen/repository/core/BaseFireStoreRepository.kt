/*
 * Reads and writes Firestore documents for Wrap types and reports each result as a Resource inside
 * LiveData. A document read goes through get, which registers one snapshot listener and one
 * LiveData per path; the listener passes each snapshot to onDocumentSnapshot, which subclasses
 * override to fill that LiveData, and sends errors to onDocumentFailure. Collection snapshots go
 * through QueryEventListener to onCollectionSnapshot and, by default, into the shared
 * collectionLiveData. Each write method returns its own new LiveData, which gets a Resource when
 * the Firestore task finishes. Document listeners stay registered until removeWrapObserver or
 * removeAllObservers removes them.
 */
package com.seltafen.repository.core

import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.utils.dump
import com.seltafen.repository.components.Wrap
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import org.koin.core.KoinComponent
import timber.log.Timber

abstract class BaseFireStoreRepository<T : Wrap> : BaseRepository<T>(), KoinComponent {
    /**
     * LazyThreadSafetyMode.NONE does no locking, so the first access should come from a single
     * thread.
     */
    protected val fireStore by lazy(LazyThreadSafetyMode.NONE) { getKoin().get<FirebaseFirestore>() }

    protected var collectionLiveData: MutableLiveData<Resource<List<T>>> = MutableLiveData()
    protected var collectionObserver: ListenerRegistration? = null

    /**
     * Keyed by remotePath and created on first use by observeDocument, so it stays null until a
     * document is observed.
     */
    protected var docsObserver: HashMap<String, ListenerRegistration>? = null
    /**
     * Kept apart from docsObserver, so removing a listener leaves its LiveData here for
     * getCachedData to read.
     */
    protected val docsLiveData: HashMap<String, MutableLiveData<Resource<T>>> = HashMap()

    /**
     * The default does nothing, so a query listener never posts a result unless a subclass
     * overrides this and fills ld.
     */
    open fun onCollectionSnapshot(
        remotePath: String,
        snapshot: QuerySnapshot?,
        ld: MutableLiveData<Resource<List<T>>>
    ) {}

    /**
     * The default does nothing, so the LiveData from get only receives errors unless a subclass
     * posts snapshot data.
     */
    open fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {}

    fun userDoc(): DocumentReference {
        val reference = fireStore.collection("user_profiles")
        // Throws if preference.userId is null, so callers need a signed-in user first.
        return reference.document(preference.userId!!)
    }

    override fun removeListObserver() {
        collectionObserver?.remove()
        collectionObserver = null
        // Posts an empty Resource so that collection observers see a reset rather than the last
        // list.
        collectionLiveData.postValue(Resource())
    }

    /**
     * Removes only the listener; the LiveData for id stays in docsLiveData. Removing through the
     * iterator avoids a ConcurrentModificationException during the loop.
     */
    override fun removeWrapObserver(id: String) {
        docsObserver?.let {
            val iterator = it.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                if (entry.key == id) {
                    entry.value.remove()
                    iterator.remove()
                }
            }
        }
    }

    open fun removeAllObservers() {
        docsLiveData.clear()
        docsObserver?.let { docs ->
            for ((_, observer) in docs) {
                observer.remove()
            }
            docs.clear()
        }
    }

    private fun observeDocument(remotePath: String): LiveData<Resource<T>> {

        dump("Observing Doc: $remotePath")

        val reference = fireStore.document(remotePath)

        if (docsObserver == null) {
            docsObserver = HashMap()
        }
        // Repeated calls for the same path reuse the listener and the LiveData, so two callers of
        // get with one path share a single LiveData. A LiveData that updateCache stored earlier is
        // returned with its cached value.
        if (docsObserver!!.containsKey(remotePath).not()) {
            docsObserver!![remotePath] = reference.addSnapshotListener(DocumentEventListener(remotePath))
        }
        if (docsLiveData.containsKey(remotePath).not()) {
            docsLiveData[remotePath] = MutableLiveData<Resource<T>>()
        }

        return docsLiveData[remotePath]!!
    }

    override fun get(remotePath: String): LiveData<Resource<T>> {
        return observeDocument(remotePath)
    }

    open fun getCachedData(remotePath: String): T? {
        // Only a successful Resource gives data; a missing path, an error or any other state
        // returns null.
        val resource = docsLiveData[remotePath]?.value
        if (resource == null || resource.isSuccessful().not()) return null
        return resource.data()
    }

    fun updateCache(list: List<T>) {
        list.forEach {
            val ld = MutableLiveData<Resource<T>>()
            // setValue must run on the main thread, and it replaces any LiveData that observers of
            // this path already hold.
            ld.value = Resource(data = it)
            docsLiveData[it.remotePath] = ld
        }
    }

    fun update(wraps: List<T>): LiveData<Resource<List<T>>> {
        val ld = MutableLiveData<Resource<List<T>>>()
        // The transaction commits all sets together or none of them, and merge keeps any stored
        // field that toDataObject leaves out.
        fireStore.runTransaction {
            wraps.forEach { wrap ->
                val reference = fireStore.document(wrap.remotePath)
                it.set(reference, wrap.toDataObject(), SetOptions.merge())
            }
        }.addOnSuccessListener {
            // Posts the input list, not data read back from the server.
            ld.postValue(Resource(data = wraps))
        }.addOnFailureListener {
            ld.postValue(Resource(it))
        }
        return ld
    }

    override fun add(wrap: T): LiveData<Resource<T>> {
        val ld = MutableLiveData<Resource<T>>()
        // The error is set synchronously, so the caller sees it at once; this path must run on the
        // main thread.
        if (TextUtils.isEmpty(wrap.remotePath)) {
            ld.value = Resource(Exception("Doc path reference not found"))
            return ld
        }
        // Here remotePath is treated as a collection path and Firestore generates the document id;
        // the wrap that is posted is the input object.
        fireStore.collection(wrap.remotePath).add(wrap.toDataObject())
            .addOnSuccessListener {
                ld.postValue(Resource(data = wrap))
            }.addOnFailureListener {
                ld.postValue(Resource(it))
            }
        return ld
    }

    override fun update(wrap: T): LiveData<Resource<T>> {
        val ld = MutableLiveData<Resource<T>>()
        if (TextUtils.isEmpty(wrap.remotePath)) {
            ld.value = Resource(Exception("Doc path reference not found"))
            return ld
        }
        // Merge leaves stored fields that toDataObject omits unchanged.
        fireStore.document(wrap.remotePath).set(wrap.toDataObject(), SetOptions.merge())
            .addOnSuccessListener {
                ld.postValue(Resource(data = wrap))
            }.addOnFailureListener {
                ld.postValue(Resource(it))
            }
        return ld
    }

    override fun update(wrap: T, block: ((Boolean) -> Unit)?): LiveData<Resource<T>> {
        val ld = MutableLiveData<Resource<T>>()
        if (TextUtils.isEmpty(wrap.remotePath)) {
            ld.value = Resource(Exception("Doc path reference not found"))
            return ld
        }
        fireStore.document(wrap.remotePath).set(wrap.toDataObject(), SetOptions.merge())
            .addOnSuccessListener {
                // The callback runs before the Resource is posted.
                block?.invoke(true)
                ld.postValue(Resource(data = wrap))
            }.addOnFailureListener {
                block?.invoke(false)
                ld.postValue(Resource(it))
            }
        return ld
    }

    override fun overwrite(wrap: T): LiveData<Resource<T>> {
        val ld = MutableLiveData<Resource<T>>()
        if (TextUtils.isEmpty(wrap.remotePath)) {
            ld.value = Resource(Exception("Doc path reference not found"))
            return ld
        }
        // Without SetOptions this replaces the whole document and drops fields that toDataObject
        // omits.
        fireStore.document(wrap.remotePath).set(wrap.toDataObject())
            .addOnSuccessListener {
                ld.postValue(Resource(data = wrap))
            }.addOnFailureListener {
                ld.postValue(Resource(it))
            }
        return ld
    }

    override fun delete(wrap: T): LiveData<Resource<T>> {
        val ld = MutableLiveData<Resource<T>>()
        if (TextUtils.isEmpty(wrap.remotePath)) {
            ld.value = Resource(Exception("Doc path reference not found"))
            return ld
        }
        fireStore.document(wrap.remotePath).delete()
            .addOnSuccessListener {
                ld.postValue(Resource(data = wrap))
            }.addOnFailureListener {
                ld.postValue(Resource(it))
            }
        return ld
    }

    protected fun onQueryFailure(remotePath: String, e: FirebaseFirestoreException?) {
        // Always posts to the shared collectionLiveData, whatever the path.
        collectionLiveData.postValue(Resource(e))
    }

    protected fun onDocumentFailure(remotePath: String, e: FirebaseFirestoreException?) {
        // The safe call drops the error when the path has no LiveData, for example after
        // removeAllObservers has cleared the map.
        docsLiveData[remotePath]?.postValue(Resource(e))
    }

    /**
     * ld defaults to collectionLiveData; pass another LiveData to send one query's results
     * somewhere else.
     */
    protected inner class QueryEventListener(
        private val remotePath: String,
        private val ld: MutableLiveData<Resource<List<T>>> = collectionLiveData
    ) :
            EventListener<QuerySnapshot> {
        override fun onEvent(snapshot: QuerySnapshot?, exception: FirebaseFirestoreException?) {
            if (exception != null) {
                ld.postValue(Resource(exception))
            } else {
                // An exception from the subclass hook is only logged, so ld gets no error and
                // keeps its last value.
                try {
                    onCollectionSnapshot(remotePath, snapshot, ld)
                } catch (e: Exception) {
                    dump("FirebaseException: Path: $remotePath $e")
                    Timber.e(e)
                }
            }
        }
    }

    protected inner class DocumentEventListener(private val remotePath: String) :
            EventListener<DocumentSnapshot> {
        override fun onEvent(snapshot: DocumentSnapshot?, exception: FirebaseFirestoreException?) {
            if (exception != null) {
                onDocumentFailure(remotePath, exception)
            } else {
                try {
                    onDocumentSnapshot(remotePath, snapshot)
                } catch (e: Exception) {
                    // The exception is turned into a NOT_FOUND FirebaseFirestoreException, using
                    // its message or a fallback that names the path, so observers receive an error
                    // Resource.
                    onDocumentFailure(
                        remotePath,
                        FirebaseFirestoreException(
                            if (!e.message.isNullOrEmpty()) e.message!! else "Firebase exception:: $remotePath",
                            FirebaseFirestoreException.Code.NOT_FOUND
                        )
                    )
                    dump("FirebaseException: Path: $remotePath $e")
                    Timber.e(e)
                }
            }
        }
    }
}
