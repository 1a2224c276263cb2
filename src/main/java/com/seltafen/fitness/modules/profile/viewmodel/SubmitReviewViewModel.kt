/*
 * Builds a user's review of their trainer, saves it under the assigned staff member, and exposes
 * the current review for display. submitReview writes nothing if there is no current user, no
 * assigned staff member, or no document reference.
 */
package com.seltafen.fitness.modules.profile.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations

import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.ReviewsWrap
import com.seltafen.repository.core.ReviewsRepository
import com.seltafen.repository.core.StaffRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.Reviews
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.Timestamp

class SubmitReviewViewModel(private val app: Application, private val appPrefs: AppPreference) :
    BaseScopeViewModel(app) {

    /**
     * Yields null whenever the repository's current review wrapper has no data.
     */
    val reviewLiveData: LiveData<Reviews> =
        Transformations.map(ReviewsRepository.getCurrentReview()) { it.data()?.reviews }


    /**
     * The rating and description are stored as passed in, without range or emptiness checks, and
     * the timestamp is taken when this is called.
     */
    fun submitReview(rating: Int, desc: String) {
        UserRepository.getCurrentUser()?.user?.apply {
            val review = Reviews(
                Timestamp.now(),
                appPrefs.trainerId,
                desc,
                this.aplan,
                rating,
                uid,
                this.profile?.name,
                this.profile?.image,
                this.profile?.imageData
            )
            // The review document is keyed by "<cid>:<uid>" under the assigned staff member
            StaffRepository.getAssignedStaff()?.let { staff ->
                staff.documentOfCollection(
                    ReviewsWrap.SubCollections.REVIEWS,
                    "${review.cid}:${review.uid}"
                )?.let { ref -> ReviewsRepository.update(ReviewsWrap(ref, "${review.cid}:${review.uid}", review)) }
            }
        }
    }
}
