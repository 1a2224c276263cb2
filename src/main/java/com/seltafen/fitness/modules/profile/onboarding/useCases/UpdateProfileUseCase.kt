/*
 * Merges a map of nested maps into the user's Firestore document. With merge, nested fields that
 * are not named in the map are kept as well. Success posts Resource(Unit) to result, and failure
 * posts a Resource that wraps the exception.
 */
package com.seltafen.fitness.modules.profile.onboarding.useCases

import com.seltafen.fitness.support.common.MediatorUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.util.FirestoreUtils
import com.google.firebase.firestore.SetOptions

/**
 * Updates the user document in the firestore
 */
class UpdateProfileUseCase : MediatorUseCase<HashMap<String, HashMap<String, Any>>, Unit>()
{
  override fun execute(parameters: HashMap<String, HashMap<String, Any>>)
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
