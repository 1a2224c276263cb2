/*
 * Finds the current user's review document under their assigned staff member and republishes its
 * Firestore snapshots as a ReviewsWrap. getCurrentReview builds the document path from the user id
 * and the assigned staff, then passes it to the inherited get. Snapshots for that path come back
 * through onDocumentSnapshot, which maps them and pushes the result into the live data registered
 * under the same path.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.ReviewsWrap
import com.seltafen.repository.data.Reviews
import com.google.firebase.firestore.DocumentSnapshot

object ReviewsRepository : BaseFireStoreRepository<ReviewsWrap>() {
    /**
     * Holds the last mapped review; it stays unset until the first snapshot maps successfully.
     */
    private lateinit var reviewsWrap: ReviewsWrap

    override fun list(remotePath: String): LiveData<Resource<List<ReviewsWrap>>> {
        TODO("Not Implemented")
    }

    fun getCurrentReview(): LiveData<Resource<ReviewsWrap>> {
        val currentId = UserRepository.getCurrentUser()?.id
        // If there is no current user id or no assigned staff, reviewPath stays null and the
        // caller gets a MutableLiveData with no value and no subscription behind it.
        var reviewPath: String? = null;
        currentId?.let { id ->
            StaffRepository.getAssignedStaff()
                ?.apply {
                    reviewPath =
                        this.documentOfCollection(ReviewsWrap.SubCollections.REVIEWS, id)
                }
        }
        return if (reviewPath != null) get(reviewPath!!) else MutableLiveData()
    }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        if (snapshot == null) return
        // A snapshot that cannot be mapped to Reviews is dropped, so the previous value remains in
        // place.
        val result = snapshot.toObject(Reviews::class.java) ?: return
        reviewsWrap = ReviewsWrap(snapshot.reference.path, snapshot.id, result)
        docsLiveData[remotePath]?.let {
            it.value = Resource(reviewsWrap)
        }
    }

}
