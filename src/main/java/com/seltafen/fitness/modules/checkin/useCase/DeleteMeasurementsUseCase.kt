/*
 * Removes the named entries from the measurements aggregate document of the active plan in
 * Firestore, and reports success or the exception through the inherited result.
 */
package com.seltafen.fitness.modules.checkin.useCase

import com.seltafen.fitness.support.common.MediatorUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.core.PlanRepository
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

class DeleteMeasurementsUseCase(private val firestore: FirebaseFirestore) :
    MediatorUseCase<List<String>, Unit>() {
    override fun execute(parameters: List<String>) {
        // With no active plan or no remote path it returns early, so nothing is posted to result
        // for that call.
        val activePlanWrap = PlanRepository.activePlanWrap ?: return
        val path = activePlanWrap.remotePath ?: return
        val docRef = firestore.document(path).collection("aggregate").document("measurements")
        val updates = hashMapOf<String, Any>()
        // Each key becomes a field delete, so ["waist", "hips"] removes both fields in one update;
        // update fails on a missing document, which reaches the failure listener.
        parameters.forEach {
            updates[it] = FieldValue.delete()
        }

        docRef.update(updates).addOnSuccessListener {
            result.postValue(Resource(Unit))
        }.addOnFailureListener {
            result.postValue(Resource(it))
        }
    }
}
