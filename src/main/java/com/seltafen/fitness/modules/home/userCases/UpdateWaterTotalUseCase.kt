/*
 * Stores water totals in the "aggregate/water" document beneath the active plan's remote path,
 * merging the given fields and posting success or failure to the inherited result.
 */
package com.seltafen.fitness.modules.home.userCases

import com.seltafen.fitness.support.common.MediatorUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.core.PlanRepository
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import java.util.HashMap

class UpdateWaterTotalUseCase(private val firestore: FirebaseFirestore) :
    MediatorUseCase<HashMap<String, Any>, Unit>() {
    override fun execute(parameters: HashMap<String, Any>) {
        // When there is no active plan or it has no remotePath, the block is skipped: nothing is
        // written and no result is posted, so observers get no response.
        PlanRepository.activePlan?.remotePath?.let {
            val documentRef: DocumentReference =
                firestore.document(it).collection("aggregate").document("water")
            documentRef.set(parameters, SetOptions.merge())
                .addOnSuccessListener {
                    result.postValue(Resource(Unit))
                }
                .addOnFailureListener {
                    result.postValue(Resource(it))
                }
        }

    }
}
