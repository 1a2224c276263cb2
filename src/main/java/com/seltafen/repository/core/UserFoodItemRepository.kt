/*
 * Loads the current user's food items from Firestore ordered by title, either the whole collection
 * or a limited count, each into its own shared LiveData. The snapshot listeners feed
 * onCollectionSnapshot, which parses each document through makeUserFoodItemWrap, sorts by display
 * name, updates the cache and posts the list. makeUserFoodItemWrap turns loosely typed numeric
 * fields into numbers and looks up the serving label through TagsRepository.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.UserFoodItemWrap
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.data.TAGS
import com.seltafen.repository.data.UserFoodItem
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import java.util.ArrayList

object UserFoodItemRepository : BaseFireStoreRepository<UserFoodItemWrap>() {

    /**
     * Kept apart from collectionLiveData, so limited and full results go to different observers.
     */
    private var limitedCollectionLiveData: MutableLiveData<Resource<List<UserFoodItemWrap>>> =
        MutableLiveData()

    override fun list(remotePath: String): LiveData<Resource<List<UserFoodItemWrap>>> {
        // An empty path, as when there is no current user, returns the existing LiveData without
        // attaching a listener.
        return if (remotePath.isEmpty()) collectionLiveData
        else {
            val liveData = fireStore.collection(remotePath).orderBy("title")
            // limitedList writes the same field, so it holds whichever listener registration was
            // made last.
            collectionObserver = liveData.addSnapshotListener(QueryEventListener(remotePath))
            collectionLiveData
        }
    }

    fun limitedList(
        remotePath: String,
        limit: Long,
    ): LiveData<Resource<List<UserFoodItemWrap>>> {
        return if (remotePath.isEmpty()) limitedCollectionLiveData
        else {
            val liveData =
                fireStore.collection(remotePath).orderBy("title").limit(limit)
            collectionObserver = liveData.addSnapshotListener(
                QueryEventListener(remotePath, limitedCollectionLiveData)
            )
            limitedCollectionLiveData
        }
    }

    fun quickAccessFoodItems(
        limit: Long? = null,
    ): LiveData<Resource<List<UserFoodItemWrap>>> {

        // A limit above 0 runs the limited query, and null runs the full one. A limit of 0 or
        // below returns limitedCollectionLiveData with no new query, so it keeps whatever it last
        // held.
        return if (limit != null && limit > 0) {
            limitedList(
                UserRepository.getCurrentUser()?.subCollection(UserWrap.SubCollections.FOOD_ITEMS)
                    ?: "", limit
            )
        } else if (limit == null) {
            list(
                UserRepository.getCurrentUser()?.subCollection(UserWrap.SubCollections.FOOD_ITEMS)
                    ?: ""
            )
        } else {
            limitedCollectionLiveData
        }
    }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        snapshot?.let {
            // A null snapshot posts an Exception with "Doc Not Found" instead of data.
            docsLiveData[remotePath]?.value =
                Resource(
                    makeUserFoodItemWrap(it)
                )
        } ?: run { docsLiveData[remotePath]?.value = Resource(Exception("Doc Not Found")) }
    }

    override fun onCollectionSnapshot(
        remotePath: String,
        snapshot: QuerySnapshot?,
        ld: MutableLiveData<Resource<List<UserFoodItemWrap>>>,
    ) {
        val l = ArrayList<UserFoodItemWrap>()

        // Expects a non-null snapshot.
        if (!snapshot!!.isEmpty) {
            snapshot.documents.forEach {
                try {
                    l.add(makeUserFoodItemWrap(it))
                } catch (e: Exception) {
                    // Documents that cannot be parsed are skipped.
                }
            }
        }
        if (l.size > 1) {
            // Results are reordered by displayName, so the final order can differ from Firestore's
            // title order.
            l.sortBy { it.foodItem.displayName }
        }
        updateCache(l)
        // postValue can be called from any thread, unlike the direct value assignment used for
        // single documents.
        ld.postValue(Resource(l))
    }

    private fun makeUserFoodItemWrap(docSnapshot: DocumentSnapshot): UserFoodItemWrap {
        val item = docSnapshot.toObject(UserFoodItem::class.java) as UserFoodItem
        val servingSize: Any? = docSnapshot["serving_size"]
        val consumedServingSize: Any? = docSnapshot["consumed_serving_size"]
        var servedValue: String? = null

        item.apply {
            val _fdcId = docSnapshot["fdcId"]
            // fdcId may be stored as a number or as text. For example, 171705L becomes "171705",
            // and any other type becomes null.
            fdcId = when (_fdcId) {
                is Long -> {
                    _fdcId.toString()
                }

                is String -> {
                    _fdcId
                }

                else -> null
            }
            // Empty text gives 0.0 and "2.5" gives 2.5. Non-numeric text throws, and
            // onCollectionSnapshot then skips that document.
            this.servingSize = when (servingSize) {
                is String -> if (servingSize.isEmpty()) 0.0
                else servingSize.toDouble()

                else -> servingSize?.toString()?.toDouble() ?: 0.0
            }
            this.consumedServingSize = when (consumedServingSize) {
                is String -> if (consumedServingSize.isEmpty()) 0.0
                else consumedServingSize.toDouble()

                else -> consumedServingSize?.toString()?.toDouble() ?: 0.0
            }

            val tagWrap = TagsRepository.getTagWrap(TAGS.SERVING.value)
            var servedId: String?
            val serving_id = this.servingId
            // A non-empty servingId is used; otherwise the code falls back to serving.
            servedId = if (serving_id.isNullOrEmpty()) {
                this.serving
            } else {
                serving_id
            }
            val servedVal = if (servedId.isNullOrEmpty()) {
                servedId = this.serving
                servedId
            } else {
                servedId
            }
            // Null when the serving tag is not available or has no value for this id.
            servedValue = tagWrap?.valueOf(servedVal)

            // To calculate consumed serving size per serving.
            val divisor = if (consumedQty == 0.0) 1.0 else consumedQty
            this.consumedServingSize = this.consumedServingSize.div(divisor)
        }
        return UserFoodItemWrap(
            docSnapshot.id,
            docSnapshot.reference.path,
            item,
            tagValue = servedValue
        )
    }
}
