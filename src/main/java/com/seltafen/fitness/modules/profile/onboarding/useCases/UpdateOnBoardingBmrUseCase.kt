/*
 * Writes a nested map of BmrOptions lists into the user's Firestore document, using merge so that
 * fields not in the map stay as they are. On success it posts a Resource of Unit to result. On
 * failure it posts a Resource that wraps the exception.
 */
package com.seltafen.fitness.modules.profile.onboarding.useCases

import com.seltafen.fitness.support.common.MediatorUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.data.BmrOptions
import com.seltafen.repository.util.FirestoreUtils
import com.google.firebase.firestore.SetOptions

/**
 * Updates the onboarding object in the firestore
 */
class UpdateOnBoardingBmrUseCase : MediatorUseCase<HashMap<String, HashMap<String, ArrayList<BmrOptions>>>, Unit>()
{
  override fun execute(parameters: HashMap<String, HashMap<String, ArrayList<BmrOptions>>>)
  {
    // Merge limits the write to the keys given in parameters.
    FirestoreUtils.getUserDocReference().set(parameters, SetOptions.merge())
        .addOnSuccessListener {
          result.postValue(Resource(Unit))
        }
        .addOnFailureListener {
          result.postValue(Resource(it))
        }
  }
}
