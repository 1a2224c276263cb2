/*
 * Appends water log entries to one day's document in the signed-in user's daywise collection, then
 * reports the outcome through the inherited result. Firestore's arrayUnion only adds values that
 * are not already in the logs array, so sending the same entry twice leaves the array unchanged.
 */
package com.seltafen.fitness.modules.home.userCases

import com.seltafen.fitness.modules.home.viewmodel.WaterViewModel
import com.seltafen.fitness.support.common.MediatorUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.util.FirestoreUtils
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

class AddWaterUseCase(private val firestore: FirebaseFirestore) :
    MediatorUseCase<WaterViewModel.DocumentLogs, Unit>() {
    override fun execute(parameters: WaterViewModel.DocumentLogs) {
        val documentRef: DocumentReference =
            FirestoreUtils.getUserDocReference().collection("daywise")
                .document(parameters.documentId)
        // An update needs the document to exist already, so an unknown documentId ends in the
        // failure listener and nothing is created.
        documentRef.update("logs", FieldValue.arrayUnion(parameters.logs))
            .addOnSuccessListener {
                result.postValue(Resource(Unit))
            }
            .addOnFailureListener {
                result.postValue(Resource(it))
            }
    }
}
