/*
 * Merges a key/value map of any values into the user's Firestore document, so only the supplied
 * fields change. The listeners report the asynchronous outcome through result: Resource(Unit) on
 * success, or a Resource with the exception on failure.
 */
package com.seltafen.fitness.modules.profile.onboarding.useCases

import com.seltafen.fitness.support.common.MediatorUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.util.FirestoreUtils
import com.google.firebase.firestore.SetOptions

/**
 * Updates the onboarding complete flag to the firestore
 */
class UpdateOnboardingComplete : MediatorUseCase<HashMap<String, Any>, Unit>()
{
  override fun execute(parameters: HashMap<String, Any>)
  {
    FirestoreUtils.getUserDocReference().set(parameters, SetOptions.merge())
        .addOnSuccessListener {
          result.postValue(Resource(Unit))
        }
        .addOnFailureListener {
          result.postValue(Resource(it))
        }
  }
}
