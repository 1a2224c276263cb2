/*
 * Loads a user's plans from the "plans" Firestore collection and tracks the active plan.
 * getPlanList listens to plans filtered by the stored trainer id and the current user profile id.
 * activePlan observes the document named by the user's aplan field, and each document snapshot
 * caches its plan in activePlanWrap before publishing it. activePlan, getActivePlan and
 * getPreferredPlanDuration all read that cache, and removeAllObservers clears it after the base
 * cleanup.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.PlanWrap
import com.seltafen.repository.data.Plan
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

object PlanRepository : BaseFireStoreRepository<PlanWrap>() {

    /**
     * Every document snapshot this repository receives sets this field, whatever its path, so it
     * holds the last plan document loaded.
     */
    var activePlanWrap: PlanWrap? = null
        @JvmName("activePlanWrap") get
    val activePlan @JvmName("activePlan") get() = getActivePlan()

    fun getActivePlanWrap() = activePlanWrap

    private fun planCollectionReference(): CollectionReference =
        fireStore.collection("plans")

    override fun list(remotePath: String): LiveData<Resource<List<PlanWrap>>> {

        val trainerId = preference.trainerId
        val user_pid = UserRepository.currentUser?.id

        // A document must match both filters, and a null trainer id or user id matches only
        // documents whose field is stored as null.
        val coll = fireStore.collection(remotePath).whereEqualTo("cid", trainerId)
            .whereEqualTo("userProfileId", user_pid)
        collectionObserver = coll.addSnapshotListener(QueryEventListener(remotePath))

        return collectionLiveData
    }

    override fun removeAllObservers() {
        super.removeAllObservers()
        activePlanWrap = null
    }

    fun getPlanList() =
        planCollectionReference().run { list(path) }

    fun activePlan(): LiveData<Resource<PlanWrap>>? {
        // A plan is observed only when the user repository is initialized and aplan is neither
        // null nor empty; otherwise the cache is cleared and null is returned.
        if (UserRepository.isInitialized() && UserRepository.currentUser?.user?.aplan.isNullOrEmpty().not()) {
            return planCollectionReference().run {
                get(document(UserRepository.currentUser?.user?.aplan ?: "").path)
            }
        } else {
            activePlanWrap = null
        }
        return null
    }

    fun getActivePlan(): PlanWrap? {
        return activePlanWrap
    }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        // The non-null assertions make a missing snapshot, or a document that does not parse as
        // Plan, throw here.
        activePlanWrap = PlanWrap(
            snapshot!!.id,
            remotePath,
            snapshot.toObject(Plan::class.java)!!
        )
        docsLiveData[remotePath]?.let {
            it.value = Resource(activePlanWrap)
        }
    }

    override fun onCollectionSnapshot(
        remotePath: String,
        snapshot: QuerySnapshot?,
        ld: MutableLiveData<Resource<List<PlanWrap>>>
    ) {
        val list = ArrayList<PlanWrap>()
        if (!snapshot?.isEmpty!!) {
            for (ds in snapshot?.documents!!) {
                val plan = ds.toObject(Plan::class.java)?.withId(ds.id)
                list.add(PlanWrap(ds.id, ds.reference.path, plan as Plan))
            }
        } else {
            collectionLiveData.value = Resource(list)
        }
        collectionLiveData.value = Resource(list)
    }

    @Deprecated(
        "Use Plan.preferredPlanDuration()",
        replaceWith = ReplaceWith("Plan.preferredPlanDuration()")
    )
    /**
     * subs_duration wins and planDuration is used only when it is null; for example, subs_duration
     * null and planDuration 12 give 12.
     */
    fun getPreferredPlanDuration(): Int? =
        activePlanWrap?.plan?.subs_duration ?: activePlanWrap?.plan?.planDuration
}
