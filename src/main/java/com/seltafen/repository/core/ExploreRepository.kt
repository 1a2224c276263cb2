/*
 * Serves the two explore tab documents, workout and nutrition, from the trainer's explore
 * subcollection. observeWorkout and observeNutrition resolve a path with getCollectionOf and
 * subscribe through the base get. Incoming snapshots are routed by document id to a builder that
 * turns the document's page_data map into ExploreDataItem values keyed as in Firestore.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.ExploreWrap
import com.seltafen.repository.components.TrainerWrap
import com.seltafen.repository.data.ExploreDataItem
import com.seltafen.repository.data.ExploreTabType
import com.google.firebase.firestore.DocumentSnapshot
import com.google.gson.Gson

object ExploreRepository : BaseFireStoreRepository<ExploreWrap>() {

    override fun list(remotePath: String): LiveData<Resource<List<ExploreWrap>>> {
        TODO("Not yet implemented")
    }

    /**
     * Joins aggregateDocId onto the trainer's explore subcollection, giving an empty string while
     * no trainer is loaded.
     */
    fun getCollectionOf(aggregateDocId: String): String {
        val trainer = TrainerRepository.trainer
        return trainer?.documentOfCollection(TrainerWrap.SubCollections.EXPLORE, aggregateDocId)
            ?: ""
    }

    fun observeWorkout(): LiveData<Resource<ExploreWrap>> {
        return get(getCollectionOf(ExploreTabType.WORKOUT.value))
    }

    fun observeNutrition(): LiveData<Resource<ExploreWrap>> {
        return get(getCollectionOf(ExploreTabType.NUTRITION.value))
    }

    /**
     * Document ids matching neither tab value are ignored, as are paths without a registered
     * LiveData.
     */
    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        val docId = snapshot?.id
        when (docId) {
            ExploreTabType.WORKOUT.value -> {
                docsLiveData[remotePath]?.let {
                    it.value = makeExploreWorkoutWrap(remotePath, snapshot)
                }
            }
            ExploreTabType.NUTRITION.value -> {
                docsLiveData[remotePath]?.let {
                    it.value = makeExploreNutritionWrap(remotePath, snapshot)
                }
            }
        }
    }

    private fun makeExploreWorkoutWrap(
        remotePath: String,
        exploreDoc: DocumentSnapshot?
    ): Resource<ExploreWrap> {
        // Each page_data entry is serialized to a JSON tree and parsed back as ExploreDataItem. A
        // null snapshot or one without data yields makeWrap with an empty map.
        val pageData = HashMap<String, ExploreDataItem>()
        exploreDoc?.data?.let {
            val pageDataMap = it["page_data"] as Map<String, Any>
            for (key in pageDataMap.keys) {
                val json = Gson().toJsonTree(pageDataMap[key])
                val pd = Gson().fromJson(json, ExploreDataItem::class.java) as ExploreDataItem
                pageData[key] = pd
            }
            val docId = exploreDoc.id
            return Resource(
                ExploreWrap(
                    docId, remotePath, pageData
                )
            )
        }

        return Resource(ExploreWrap.makeWrap(ExploreTabType.WORKOUT, pageData))
    }

    /**
     * Uses the same conversion as the workout builder; only the fallback tab type differs.
     */
    private fun makeExploreNutritionWrap(
        remotePath: String,
        exploreDoc: DocumentSnapshot?
    ): Resource<ExploreWrap> {
        val pageData = HashMap<String, ExploreDataItem>()
        exploreDoc?.data?.let {
            val pageDataMap = it["page_data"] as Map<String, Any>
            for (key in pageDataMap.keys) {
                val json = Gson().toJsonTree(pageDataMap[key])
                val pd = Gson().fromJson(json, ExploreDataItem::class.java) as ExploreDataItem
                pageData[key] = pd
            }
            val docId = exploreDoc.id
            return Resource(
                ExploreWrap(
                    docId, remotePath, pageData
                )
            )
        }

        return Resource(ExploreWrap.makeWrap(ExploreTabType.NUTRITION, pageData))
    }

    /**
     * Clears the list observer as well as the base document observers.
     */
    override fun removeAllObservers() {
        super.removeAllObservers()
        super.removeListObserver()
    }

}
