/*
 * Writes a map of arbitrary fields straight onto the signed-in user's own document and reports
 * success or the Firestore exception through the inherited result.
 */
package com.seltafen.fitness.modules.home.userCases

import com.seltafen.fitness.support.common.MediatorUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.util.FirestoreUtils
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

import java.util.HashMap

class UpdateDefaultVolumeUseCase(private val firestore: FirebaseFirestore) :
    MediatorUseCase<HashMap<String, Any>, Unit>() {
    override fun execute(parameters: HashMap<String, Any>) {
        val documentRef: DocumentReference = FirestoreUtils.getUserDocReference()
        // With merge, only the keys in parameters are written, other user fields stay untouched,
        // and the document is created if it is missing.
        documentRef.set(parameters, SetOptions.merge())
            .addOnSuccessListener {
                result.postValue(Resource(Unit))
            }
            .addOnFailureListener {
                result.postValue(Resource(it))
            }
    }
}
