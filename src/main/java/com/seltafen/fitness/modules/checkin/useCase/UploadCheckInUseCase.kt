/*
 * Saves a check-in for the current user as a new document and fans out up to three more
 * independent writes. These link the check-in by date in the active plan's aggregate, stamp the
 * user document with a server timestamp and copy any recorded weight into the profile. The writes
 * are not chained, and each one sets result on its own, so an observer may see several results in
 * any order. Some listeners use setValue and others postValue.
 */
package com.seltafen.fitness.modules.checkin.useCase

import com.seltafen.fitness.support.common.MediatorUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.CheckInAggregate
import com.seltafen.repository.util.FirestoreUtils
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions

class UploadCheckInUseCase :
    MediatorUseCase<HashMap<String, Any?>, Unit>() {

    override fun execute(parameters: HashMap<String, Any?>) {

        val checkInsRef = FirestoreUtils.getUserDocReference().collection("checkins")
        var planCheckRef: DocumentReference? = null
        if (UserRepository.currentUser?.hasActivePlan() == true) {
            val planDoc = FirestoreUtils.toDocRef(PlanRepository.activePlan?.remotePath)
            // This mutates the caller's map, so plan_id is stored in the check-in document; it is
            // null when the plan has no path.
            parameters["plan_id"] = planDoc?.id
            planCheckRef = planDoc?.collection("aggregate")?.document("checkins")
        } else {
            parameters["plan_id"] = null
        }

        val checkInDocRef = checkInsRef.document()
        checkInDocRef.set(parameters).addOnSuccessListener {
            result.setValue(Resource(Unit))
        }.addOnFailureListener {
            result.setValue(Resource(it))
        }

        val checkInAggregateHash = hashMapOf<String, Any>()
        // A non-String or missing date leaves the hash empty, so the aggregate merge writes
        // nothing new; a repeated date replaces the earlier reference under merge.
        val checkInDate = parameters["date"] as? String
        if (checkInDate != null) {
            checkInAggregateHash[checkInDate] = checkInDocRef
        }

        val planCheckInRefs = CheckInAggregate(checkInAggregateHash)
        // planCheckRef is only set in the active-plan branch, so without a plan this write is
        // skipped.
        planCheckRef?.set(planCheckInRefs, SetOptions.merge())?.addOnSuccessListener {
            result.setValue(Resource(Unit))
        }?.addOnFailureListener {
            result.setValue(Resource(it))
        }


        // update last checkin timestamp
        val checkInTimestampHash = hashMapOf<String, Any>()
        checkInTimestampHash["last_checkin_timestamp"] = FieldValue.serverTimestamp()
        val userDocReference = FirestoreUtils.getUserDocReference()
        userDocReference.set(checkInTimestampHash, SetOptions.merge()).addOnSuccessListener {
            result.postValue(Resource(Unit))
        }.addOnFailureListener {
            result.postValue(Resource(it))
        }


        // update user profile if a weight was recorded
        val checkInMeasurement = parameters["measurements"] as HashMap<*, *>?
        val weight = checkInMeasurement?.get("weight")
        if (checkInMeasurement != null && weight != null) {
            val weightUpdate = hashMapOf<String, Any>()
            val weightHash = hashMapOf<String, Any>("weight" to weight)
            // Nesting weight under profile with merge changes only profile.weight and keeps the
            // other profile fields.
            weightUpdate["profile"] = weightHash
            userDocReference.set(weightUpdate, SetOptions.merge()).addOnSuccessListener {
                result.postValue(Resource(Unit))
            }.addOnFailureListener {
                result.postValue(Resource(it))
            }
        }
    }
}
