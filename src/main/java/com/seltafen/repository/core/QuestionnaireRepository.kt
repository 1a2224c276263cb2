/*
 * Reads two questionnaire documents, the check-in set and the onboarding sample, from the current
 * trainer's questionnaire subcollection. Each parsed Questionnaire is published as a
 * QuestionnaireWrap through postValue, which hands the value to observers on the main thread.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.QuestionnaireWrap
import com.seltafen.repository.components.TrainerWrap
import com.seltafen.repository.data.Questionnaire
import com.google.firebase.firestore.DocumentSnapshot

object QuestionnaireRepository : BaseFireStoreRepository<QuestionnaireWrap>() {

    /**
     * With no trainer loaded, check-in falls back to get with an empty path, while onboarding
     * returns null.
     */
    fun getCheckInQuestions() = TrainerRepository.trainer?.run {
        get("${subCollection(TrainerWrap.SubCollections.QUESTIONNAIRE)}/checkin")
    } ?: get("")

    fun getOnBoardingQuestions() =
        TrainerRepository.trainer?.run { get("${subCollection(TrainerWrap.SubCollections.QUESTIONNAIRE)}/sample") }


    override fun list(remotePath: String): LiveData<Resource<List<QuestionnaireWrap>>> {
        TODO("Not yet implemented")
    }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        snapshot?.let {
            // When parsing fails, let yields null, so the elvis branch below posts the error; a
            // null snapshot takes the same branch.
            val questionnaire = it.toObject(Questionnaire::class.java) ?: return@let null
            docsLiveData[remotePath]?.postValue(Resource(QuestionnaireWrap(it.id, remotePath, questionnaire)))
        } ?: run {
            docsLiveData[remotePath]?.postValue(Resource(Exception("Week could not be parsed")))
        }
    }

}
