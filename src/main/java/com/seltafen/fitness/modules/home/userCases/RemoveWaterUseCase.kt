/*
 * Removes water log entries from one day's document in the user's daywise collection, mirroring
 * the add use case, and posts success or the exception to the inherited result. Firestore's
 * arrayRemove deletes every matching element, and values that are not present are ignored.
 */
package com.seltafen.fitness.modules.home.userCases

import com.seltafen.fitness.modules.home.viewmodel.WaterViewModel
import com.seltafen.fitness.support.common.MediatorUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.util.FirestoreUtils
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

class RemoveWaterUseCase(private val firestore: FirebaseFirestore) :
    MediatorUseCase<WaterViewModel.DocumentLogs, Unit>() {
    override fun execute(parameters: WaterViewModel.DocumentLogs) {
        val documentRef: DocumentReference =
            FirestoreUtils.getUserDocReference().collection("daywise")
                .document(parameters.documentId)
        // Like an update elsewhere, this fails instead of creating the document when it does not
        // exist.
        documentRef.update("logs", FieldValue.arrayRemove(parameters.logs))
            .addOnSuccessListener {
                result.postValue(Resource(Unit))
            }
            .addOnFailureListener {
                result.postValue(Resource(it))
            }
    }
}
