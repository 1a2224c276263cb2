/*
 * Reads and writes per-day nutrition documents in Firestore and mirrors each day's macro values
 * into the nutrition aggregate. Adds and updates go through the base repository first, then the
 * day's macro, keyed by its date, is pushed to AggregateRepository. Lookups build a document id
 * from the date and the active plan and resolve it under the current user's day-wise
 * subcollection. Snapshot callbacks turn Firestore documents into NutritionDayWise wraps and
 * publish them to the base class's shared LiveData, with an error resource when a single document
 * is missing.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.BaseAggregateWrap
import com.seltafen.repository.components.DayWiseWrap
import com.seltafen.repository.components.NutritionAggregateWrap
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.data.NutritionDayWise
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

object DayWiseRepository : BaseFireStoreRepository<DayWiseWrap>() {
    var dayWiseLocalCopy: DayWiseWrap? = null
        @JvmName("dayWiseLocalCopy") get

    fun getDayWiseLocalCopy() = dayWiseLocalCopy

    fun stringToDocRef(path: String): DocumentReference {
        return fireStore.document(path)
    }

    override fun list(remotePath: String): LiveData<Resource<List<DayWiseWrap>>> {
        TODO("")
    }




    fun addDayWise(wrap: DayWiseWrap) {
        super.add(wrap)
        updateAggregate(wrap)
    }


    fun updateDayWise(wrap: DayWiseWrap) {
        super.update(wrap)
        updateAggregate(wrap)
    }


    /**
     * Returns null and updates nothing when the wrap, its day data or its macro is absent;
     * otherwise the day's date must be non-null because it keys the aggregate map.
     */
    private fun updateAggregate(dayWise: DayWiseWrap?): LiveData<Resource<BaseAggregateWrap>>? {
        return dayWise?.dayWise?.macro?.let {
            AggregateRepository.update(
                NutritionAggregateWrap.makeWrap(
                    hashMapOf(
                        dayWise.dayWise!!.date!! to it
                    )
                ) as BaseAggregateWrap
            )
        }
    }

    fun getNutritionByDay(date: String): LiveData<Resource<DayWiseWrap>> {

        val activePlan = PlanRepository.getActivePlan()
        val planId = activePlan?.id ?: ""
        // For date D and active plan P the id is "D:nutrition:P"; with no active plan the plan
        // part is empty.
        val docId = "$date:nutrition:$planId"

        UserRepository.getCurrentUser()?.let {
            it.documentOfCollection(UserWrap.SubCollections.DAYWISE, docId)?.let {
                return get(it)
            }
        }
        // Without a current user or a resolvable document this LiveData is never given a value, so
        // observers receive nothing.
        return MutableLiveData()
    }


    override fun onCollectionSnapshot(
        remotePath: String,
        snapshot: QuerySnapshot?,
        ld: MutableLiveData<Resource<List<DayWiseWrap>>>
    ) {
        val wrapList = java.util.ArrayList<DayWiseWrap>()

        // The snapshot must be non-null; an empty result still publishes an empty list.
        if (!snapshot!!.isEmpty) {
            snapshot.documents.forEach { docSnapShot ->
                val dayWise = docSnapShot.toObject(NutritionDayWise::class.java)
                    ?.withId(docSnapShot.id) as NutritionDayWise
                wrapList.add(
                    DayWiseWrap(
                        docSnapShot.id,
                        docSnapShot.reference.path,
                        dayWise
                    )
                )
            }

        }

        // The list is published to the shared collectionLiveData from the base class.
        collectionLiveData.value = Resource(wrapList)

    }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        super.onDocumentSnapshot(remotePath, snapshot)
        snapshot?.let {
            (it.toObject(NutritionDayWise::class.java)?.withId(it.id) as? NutritionDayWise)?.let {
                val wrap = DayWiseWrap(
                    snapshot.id,
                    snapshot.reference.path,
                    it
                )

                docsLiveData[remotePath]?.value = Resource(wrap)

            } ?: {
                docsLiveData[remotePath]?.value = Resource(Exception("Doc not found"))
            }()
        } ?: {
            docsLiveData[remotePath]?.value = Resource(Exception("Doc not found"))
        }()
    }

}
