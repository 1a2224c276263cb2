/*
 * Reads and updates the onboarding tracking document stored under a given staff member's tracking
 * subcollection. getTrackingOnBoardingLiveData subscribes to that document by path. Each snapshot
 * is mapped, cached in trackingOnBoardingWrap and pushed to the live data for its path.
 * updateClientAppExperience acts on the cached wrap, so it does nothing until a snapshot has
 * arrived.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.StaffWrap
import com.seltafen.repository.components.TrackingOnBoardingWrap
import com.seltafen.repository.data.ClientAppExperience
import com.seltafen.repository.data.TrackingOnBoarding
import com.google.firebase.firestore.DocumentSnapshot

object TrackingOnBoardingRepository : BaseFireStoreRepository<TrackingOnBoardingWrap>() {

    override fun list(remotePath: String): LiveData<Resource<List<TrackingOnBoardingWrap>>> {
        TODO("Not Implemented")
    }

    private var trackingOnBoardingWrap: TrackingOnBoardingWrap? = null;

    fun getTrackingOnBoardingLiveData(staffId: String): LiveData<Resource<TrackingOnBoardingWrap>> {
        // The path runs from the staff document into the TRACKING subcollection and ends at the
        // document named ON_BOARDING.
        return get(
            StaffRepository.staffDocumentRef(staffId).collection(StaffWrap.SubCollections.TRACKING.value).document(
                ON_BOARDING
            )
                .path
        )
    }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        val result = snapshot?.toObject(TrackingOnBoarding::class.java) as TrackingOnBoarding
        trackingOnBoardingWrap = TrackingOnBoardingWrap(snapshot.reference.path, snapshot.id, result)
        docsLiveData[remotePath]?.value = Resource(trackingOnBoardingWrap)
    }

    fun updateClientAppExperience(updatedClientAppExperience: ClientAppExperience) {
        trackingOnBoardingWrap?.run {
            // The dotted field path makes update overwrite only the nested client-app-experience
            // field, so the rest of the get-started map is left untouched.
            fireStore.document(remotePath).update(
                mapOf(
                    "$CLIENT_APP_EXP_PATH" to updatedClientAppExperience,
                )
            )
        }
    }


    const val ON_BOARDING = "onboarding"
    /**
     * Dots separate nested map keys in a Firestore field path, so this names the
     * client-app-experience key inside the substeps map within get-started.
     */
    const val CLIENT_APP_EXP_PATH = "get-started.substeps.client-app-experience"
}
