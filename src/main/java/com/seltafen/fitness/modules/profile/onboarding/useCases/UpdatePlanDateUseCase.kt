/*
 * Merges flat string key/value pairs into the user's Firestore document. Because the write uses
 * merge, the document's other fields are kept. Completion is reported later through result, with
 * Resource(Unit) on success or the exception in a Resource on failure.
 */
package com.seltafen.fitness.modules.profile.onboarding.useCases

import com.seltafen.fitness.support.common.MediatorUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.util.FirestoreUtils
import com.google.firebase.firestore.SetOptions

/**
 * Use case for updating plan dates in the user document in the firestore
 */
class UpdatePlanDateUseCase : MediatorUseCase<HashMap<String, String>, Unit>()
{
    override fun execute(parameters: HashMap<String, String>)
    {
        FirestoreUtils.getUserDocReference().set(parameters, SetOptions.merge()).addOnSuccessListener {
            result.postValue(Resource(Unit))
        }.addOnFailureListener {
            result.postValue(Resource(it))
        }
    }
}
