/*
 * Streams the current trainer's packs from Firestore into LiveData. getPackList and getPackLive
 * build paths under the trainer's packs subcollection and return null when no trainer is loaded.
 * list attaches a snapshot listener to a collection. The snapshot callbacks turn each document
 * into a PackWrap holding its id, path and parsed Pack, then publish it to the shared collection
 * LiveData or to the document LiveData stored for that path.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.PackWrap
import com.seltafen.repository.components.TrainerWrap
import com.seltafen.repository.data.Pack
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

object PackRepository : BaseFireStoreRepository<PackWrap>() {

    override fun list(remotePath: String): LiveData<Resource<List<PackWrap>>> {

        val coll = fireStore.collection(remotePath)
        // The registration handle is stored in collectionObserver, overwriting any handle stored
        // by an earlier call.
        collectionObserver = coll.addSnapshotListener(QueryEventListener(remotePath))

        return collectionLiveData
    }

    fun getPackList() =
        TrainerRepository.trainer?.run { list(subCollection(TrainerWrap.SubCollections.PACKS)) }

    fun getPackLive(remotePath: String) =
        TrainerRepository.trainer?.run { get("${subCollection(TrainerWrap.SubCollections.PACKS)}/$remotePath") }

    override fun onCollectionSnapshot(
        remotePath: String,
        snapshot: QuerySnapshot?,
        ld: MutableLiveData<Resource<List<PackWrap>>>
    ) {
        val list = ArrayList<PackWrap>()
        if (!snapshot?.isEmpty!!) {
            for (ds in snapshot?.documents!!) {
                // withId stamps the document id onto the parsed Pack; the cast on the next line
                // requires that parsing produced a Pack.
                val pack = ds.toObject(Pack::class.java)?.withId(ds.id)
                list.add(PackWrap(ds.id, ds.reference.path, pack as Pack))
            }
        }
        // The list goes to collectionLiveData rather than to the ld parameter, and an empty
        // snapshot publishes an empty list.
        collectionLiveData.value = Resource(list)
    }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        val pack = snapshot?.toObject(Pack::class.java) as Pack
        docsLiveData[remotePath]?.let {
            it.value =
                Resource(PackWrap(snapshot!!.id, remotePath, pack))
        }
    }
}
