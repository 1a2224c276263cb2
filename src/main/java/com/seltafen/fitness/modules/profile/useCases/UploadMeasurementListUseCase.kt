/*
 * Writes the given field map onto the current user's Firestore document using update. It posts the
 * outcome to result inside an Event: Event(Resource(Unit)) on success, or
 * Event(Resource(exception)) on failure.
 */
package com.seltafen.fitness.modules.profile.useCases

import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.MediatorEventUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.util.FirestoreUtils

class UploadMeasurementListUseCase : MediatorEventUseCase<HashMap<String, Any>, Unit>() {
    override fun execute(parameters: HashMap<String, Any>) {
        FirestoreUtils.getUserDocReference()
            .update(parameters)
            .addOnSuccessListener { result.postValue(Event(Resource(Unit))) }
            .addOnFailureListener { result.postValue(Event(Resource(it))) }
    }
}
