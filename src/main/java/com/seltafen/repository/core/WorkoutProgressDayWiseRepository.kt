/*
 * Turns Firestore query snapshots of day-wise workout progress into wrapped models and writes
 * workout log entries. Each document becomes a wrap holding its id, its path, its mapped object
 * and a map of its array-valued fields. The finished list goes to the shared collection LiveData.
 * updateWorkoutLog either appends to an existing document's "log" array or creates a new document
 * under the current user's day-wise subcollection.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.components.WorkoutProgressDayWiseWrap
import com.seltafen.repository.data.WorkoutProgressDayWise
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.QuerySnapshot

object WorkoutProgressDayWiseRepository :
    BaseFireStoreRepository<WorkoutProgressDayWiseWrap>() {

    var workoutProgressDayWiseWrap: WorkoutProgressDayWiseWrap? = null

    override fun onCollectionSnapshot(
        remotePath: String,
        snapshot: QuerySnapshot?,
        ld: MutableLiveData<Resource<List<WorkoutProgressDayWiseWrap>>>
    ) {
        val models = mutableListOf<WorkoutProgressDayWiseWrap>()
        // An empty snapshot skips the loop but still publishes an empty list below.
        if (!snapshot!!.isEmpty) {
            for (document in snapshot.documents) {
                val model = document.toObject(WorkoutProgressDayWise::class.java)
                    ?.withId(document.id) as WorkoutProgressDayWise
                val resource = WorkoutProgressDayWiseWrap(
                    document.id, document.reference.path, model
                )
                // Only list-valued fields hold the user's exercise reps
                val repsMap  = hashMapOf<String, Any>()
                // Non-list fields are dropped, so a field holding [10, 12] is kept while a string
                // or number field is not.
                document.data?.entries?.forEach { entry ->
                    if (entry.value is ArrayList<*>)
                    repsMap[entry.key] = entry.value
                }
                resource.exerciseUserRepsData = repsMap
                models.add(resource)
            }
        }

        // Replaces the previous value with the whole new list, so observers always see a full
        // snapshot.
        collectionLiveData.value = Resource(models)
    }

    override fun list(remotePath: String): LiveData<Resource<List<WorkoutProgressDayWiseWrap>>> {
        TODO("Not yet implemented")
    }

    fun updateWorkoutLog(log : Any, documentId : String?) {
        if (documentId != null) {
            // documentId is used as a full slash-separated document path, not a bare id.
            val documentReference : DocumentReference = fireStore.document(documentId)
            // arrayUnion appends log only when no equal element is already in the array, so a
            // repeated identical entry is not added twice.
            documentReference.update("log", FieldValue.arrayUnion(log)).addOnSuccessListener { result ->
            }
        } else {
            // With no current user or no subcollection path, nothing is written.
            UserRepository.getCurrentUser()?.subCollection(UserWrap.SubCollections.DAYWISE)?.let {
                val documentReference = fireStore.collection(it)
                // document() generates a new id, and set stores log as the whole document body.
                documentReference.document().set(log)
                    .addOnSuccessListener {
                    }
            }
        }
    }

}
