/*
 * Writes measurement values into the measurements aggregate document of the active plan and
 * reports the outcome through the inherited result.
 */
package com.seltafen.fitness.modules.checkin.useCase

import com.seltafen.fitness.support.common.MediatorUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.core.PlanRepository
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

class UploadMeasurementsUseCase(private val firestore: FirebaseFirestore) :
    MediatorUseCase<HashMap<String, out Any?>, Unit>() {
    override fun execute(parameters: HashMap<String, out Any?>) {

        // Without an active plan or remote path it returns without posting any result.
        val activePlanWrap = PlanRepository.activePlanWrap ?: return
        val path = activePlanWrap.remotePath ?: return

        val docRef = firestore.document(path).collection("aggregate")
            .document("measurements")
        // set with merge creates the document if needed and overwrites only the given keys,
        // leaving other measurements intact.
        docRef.set(
            parameters, SetOptions.merge()
        ).addOnSuccessListener {
            result.postValue(Resource(Unit))
        }.addOnFailureListener {
            result.postValue(Resource(it))
        }
    }
}
