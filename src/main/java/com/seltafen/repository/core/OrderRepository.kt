/*
 * Loads the signed-in user's orders from the ORDERS sub-collection, either as a live list or as
 * single documents, and turns each snapshot into OrderWrap values. list attaches one query
 * listener whose results arrive in onCollectionSnapshot. Single-order reads go through the base
 * get and arrive in onDocumentSnapshot.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.OrderWrap
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.data.Order
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

object OrderRepository : BaseFireStoreRepository<OrderWrap>() {

    override fun list(remotePath: String): LiveData<Resource<List<OrderWrap>>> {

        val query = fireStore.collection(remotePath)

        // Each call replaces the stored listener handle; removeAllObservers removes it through
        // removeListObserver.
        collectionObserver = (query.addSnapshotListener(QueryEventListener(remotePath)))

        return collectionLiveData
    }

    override fun removeAllObservers() {
        super.removeAllObservers()
        removeListObserver()
    }

    fun getOrderList(): LiveData<Resource<List<OrderWrap>>>? {
        val user = UserRepository.currentUser ?: return null
        return list(user.subCollection(UserWrap.SubCollections.ORDERS))
    }

    /**
     * Null when no user is signed in; remotePath is a document path under the user's orders.
     */
    fun getOrdersLive(remotePath: String): LiveData<Resource<OrderWrap>>? {
        val user = UserRepository.currentUser ?: return null
        return user.subCollection(UserWrap.SubCollections.ORDERS)
            .let { get("$it/$remotePath") }
    }

    override fun onCollectionSnapshot(
        remotePath: String,
        snapshot: QuerySnapshot?,
        ld: MutableLiveData<Resource<List<OrderWrap>>>
    ) {
        // Results go to the shared collectionLiveData rather than ld. An empty snapshot posts an
        // empty list, and a document that fails to convert makes the as Order cast throw.
        val orderList = ArrayList<OrderWrap>()
        if (!snapshot!!.isEmpty) {
            snapshot.documents.forEach {
                var order = it.toObject(Order::class.java)
                val id = it.id
                val path = it.reference.path

                order = order?.withId(id) as Order

                val orderWrap = OrderWrap(id, path, order)
                orderList.add(orderWrap)
            }
        } else {
            collectionLiveData.value = Resource(orderList)
        }
        collectionLiveData.value = Resource(orderList)
    }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        // A null snapshot or a missing document is skipped.
        val data = snapshot?.toObject(Order::class.java) ?: return
        docsLiveData[remotePath]?.value =
            Resource(OrderWrap(snapshot!!.id, remotePath, data))
    }

}
