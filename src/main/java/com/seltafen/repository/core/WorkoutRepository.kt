/*
 * Loads single workout documents and publishes each one, wrapped with its id and path, to the
 * LiveData registered for that path. getById builds the path inside the current trainer's workouts
 * subcollection and hands it to get.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.TrainerWrap
import com.seltafen.repository.components.WorkoutWrap
import com.seltafen.repository.data.Workout
import com.google.firebase.firestore.DocumentSnapshot

object WorkoutRepository : BaseFireStoreRepository<WorkoutWrap>() {
    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        val model = snapshot?.toObject(Workout::class.java)!!
        // The thumbnail is refreshed before publishing, so observers receive the updated model.
        model.updateThumbnail()
        // Only paths already registered in docsLiveData are updated; other snapshots are ignored.
        val ld: MutableLiveData<Resource<WorkoutWrap>>? = docsLiveData[remotePath]
        ld?.let {
            val resource = WorkoutWrap(snapshot.id,remotePath,model)
            it.value = Resource(resource)
        }
    }

    override fun list(remotePath: String): LiveData<Resource<List<WorkoutWrap>>> {
        TODO("Not yet implemented")
    }

    /**
     * Returns null when there is no trainer or the document path cannot be built.
     */
    fun getById(id: String): LiveData<Resource<WorkoutWrap>>? {
        return TrainerRepository.getTrainer()?.documentOfCollection(
            TrainerWrap.SubCollections.WORKOUTS, id
        )?.let { get(it) }
    }
}
