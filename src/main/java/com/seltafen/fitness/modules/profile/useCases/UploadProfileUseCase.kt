/*
 * Writes the given map of non-null field values onto the current user's Firestore document using
 * update. It posts Resource(Unit) to result on success, or a Resource holding the failure
 * exception.
 */
package com.seltafen.fitness.modules.profile.useCases

import com.seltafen.fitness.support.common.MediatorUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.util.FirestoreUtils

class UploadProfileUseCase : MediatorUseCase<HashMap<String, Any>, Unit>() {
    override fun execute(parameters: HashMap<String, Any>) {
        FirestoreUtils.getUserDocReference()
            .update(parameters)
            .addOnSuccessListener { result.postValue(Resource(Unit)) }
            .addOnFailureListener { result.postValue(Resource(it)) }
    }
}
