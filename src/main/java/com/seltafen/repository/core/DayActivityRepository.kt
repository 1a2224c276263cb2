/*
 * Persists day activity documents through the shared Firestore base repository and keeps the
 * per-date activity aggregate in step with each add or update. Writes go to the base class first,
 * then a one-entry map from the activity's date to the activity is sent to AggregateRepository.
 * Document snapshots are converted to DayActivity, wrapped with their id and path, and published
 * to the LiveData registered for that remote path, or replaced by a "Doc not found" error.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData

import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.ActivityAggregateWrap
import com.seltafen.repository.components.BaseAggregateWrap
import com.seltafen.repository.components.DayActivityWrap
import com.seltafen.repository.data.DayActivity
import com.google.firebase.firestore.DocumentSnapshot

object DayActivityRepository : BaseFireStoreRepository<DayActivityWrap>() {
    override fun list(remotePath: String): LiveData<Resource<List<DayActivityWrap>>> {
        TODO("")
    }


    fun addDayActivity(wrap: DayActivityWrap) {
        super.add(wrap)
        updateActivityAggregate(wrap)

    }

    fun updateDayActivity(wrap: DayActivityWrap) {
        super.update(wrap)
        updateActivityAggregate(wrap)
    }

    /**
     * The activity's date must be non-null; it becomes the single key of the aggregate map passed
     * to the aggregate wrap.
     */
    fun updateActivityAggregate(wrap: DayActivityWrap): LiveData<Resource<BaseAggregateWrap>> {
        return AggregateRepository.update(
            ActivityAggregateWrap.makeWrap(
                hashMapOf(
                    wrap.dayActivity.date!! to wrap.dayActivity
                )
            ) as BaseAggregateWrap
        )
    }

    /**
     * For date D and active plan P this yields "D:activity:P"; with no active plan the id ends in
     * a bare colon.
     */
    fun getActivityDocumentIdByDate(date: String): String {
        val activePlan = PlanRepository.getActivePlan()
        val planId = activePlan?.id ?: ""
        return "$date:activity:$planId"
    }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        super.onDocumentSnapshot(remotePath, snapshot)
        snapshot?.let {
            (it.toObject(DayActivity::class.java)?.withId(it.id) as? DayActivity)?.let {
                val wrap = DayActivityWrap(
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
