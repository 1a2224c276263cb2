/*
 * Creates or fills in the per-day water document for one date, type and plan, and posts success or
 * the Firestore exception to the inherited result. Because the write merges, calling it again for
 * the same day keeps fields that are not in the parameters, such as logs added later.
 */
package com.seltafen.fitness.modules.home.userCases

import com.seltafen.fitness.modules.home.viewmodel.WaterViewModel
import com.seltafen.fitness.support.common.MediatorUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.util.FirestoreUtils
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

class InitialWaterUpdateUseCase(private val firestore: FirebaseFirestore) :
    MediatorUseCase<WaterViewModel.InitialWaterDataResource, Unit>() {
    override fun execute(parameters: WaterViewModel.InitialWaterDataResource) {
        //added date info in document name
        val documentId = "${parameters.date}:${parameters.type}:${parameters.plan_id}"
        val data: WaterViewModel.InitialWaterDataResource = parameters
        val documentRef: DocumentReference =
            FirestoreUtils.getUserDocReference().collection("daywise").document(documentId)
        // A merge write creates the document when it is missing and overwrites only the fields
        // present in data.
        documentRef.set(data, SetOptions.merge())
            .addOnSuccessListener {
                result.postValue(Resource(Unit))
            }
            .addOnFailureListener {
                result.postValue(Resource(it))
            }
    }
}
