/*
 * Subscribes to the whole tags collection the first time the object is accessed and keeps an
 * in-memory list of TagWrap objects built from raw document maps. Each collection snapshot
 * replaces that list and republishes it on collectionLiveData. getTagWrap answers lookups by id,
 * preferring a tag definition found in the trainer's app config over the fetched list. The
 * observer registered in init only logs, but it keeps the collection live data actively observed.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.TagWrap
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import timber.log.Timber

/**
 * Just a quick Tags fetch down
 */
object TagsRepository : BaseFireStoreRepository<TagWrap>() {
    init {
        // Runs on first access of the object, so the listener starts even before any caller asks
        // for tags; the observer is not removed anywhere in this object.
        list().observeForever(TagObserver())
    }

    private class TagObserver : Observer<Resource<List<TagWrap>>> {
        override fun onChanged(t: Resource<List<TagWrap>>) {
            Timber.i("Tags Fetched")
        }

    }

    private fun tagsReference(): CollectionReference {
        return fireStore.collection("tags")
    }

    override fun list(remotePath: String): LiveData<Resource<List<TagWrap>>> {
        val listener = QueryEventListener(remotePath = remotePath)
        // Each call registers a new snapshot listener and overwrites the stored collectionObserver
        // reference.
        collectionObserver = (fireStore.collection(remotePath).addSnapshotListener(listener))
        return collectionLiveData
    }

    fun list(): LiveData<Resource<List<TagWrap>>> {
        val tagsPath = this.tagsReference().path
        return list(tagsPath)
    }

    private val tags = ArrayList<TagWrap>()

    private fun getBaseTagWrap(id: String) = tags.firstOrNull { it.id == id }

    fun getTagWrap(id: String): TagWrap? {

        // For id "x": when the trainer's appConfig.tags holds a HashMap under "x", a TagWrap is
        // built from that map with "x" as both id and path. When the entry is some other type or
        // is missing, the lookup falls back to the fetched collection.
        TrainerRepository.trainer?.trainer?.appConfig?.tags?.apply {
            this[id]?.let {
                return if (it is HashMap<*, *>)
                    TagWrap(id, id, it as Map<String, Map<String, Any>>)
                else
                    getBaseTagWrap(id)
            }
        }
        return getBaseTagWrap(id)
    }

    override fun onCollectionSnapshot(
        remotePath: String,
        snapshot: QuerySnapshot?,
        ld: MutableLiveData<Resource<List<TagWrap>>>
    ) {
        // A null or empty snapshot leaves the previous tags untouched, yet the current list is
        // still republished below.
        snapshot?.takeIf {
            !it.isEmpty
        }?.run {
            tags.clear()
            documents
                .forEach { doc ->
                    tags.add(makeTagWrap(remotePath, doc))
                }
        }

        collectionLiveData.value = Resource(tags)
    }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        snapshot?.let {
            docsLiveData[remotePath]?.value =
                Resource(makeTagWrap(remotePath, it))
        }
    }

    private fun makeTagWrap(remotePath: String, snapshot: DocumentSnapshot): TagWrap {
        // The document data is cast unchecked to a map of maps; a document with no data yields a
        // null map here.
        return TagWrap(snapshot.id, remotePath, snapshot.data as Map<String, Map<String, Any>>)
    }

}
