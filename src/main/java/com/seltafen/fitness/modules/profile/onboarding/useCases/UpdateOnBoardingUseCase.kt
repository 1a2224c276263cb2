/*
 * Merges a two-level map of string lists into the user's Firestore document and leaves fields not
 * named in the map untouched. The outcome arrives later, asynchronously. Success posts
 * Resource(Unit) to result, and failure posts a Resource holding the exception.
 */
package com.seltafen.fitness.modules.profile.onboarding.useCases

import com.seltafen.fitness.support.common.MediatorUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.util.FirestoreUtils
import com.google.firebase.firestore.SetOptions

/**
 * Updates the onboarding object in the firestore
 */
class UpdateOnBoardingUseCase : MediatorUseCase<HashMap<String, HashMap<String, ArrayList<String>>>, Unit>()
{
  override fun execute(parameters: HashMap<String, HashMap<String, ArrayList<String>>>)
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
