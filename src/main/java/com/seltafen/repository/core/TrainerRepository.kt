/*
 * Holds the single trainer record loaded from the Firestore "companies" collection and reads chat
 * and login limits from it. getCurrent builds the document path from the stored trainer id and
 * passes it to the base get. onDocumentSnapshot turns the document into a TrainerWrap, stores it
 * in currentTrainer and publishes it under that path. The limit getters read currentTrainer and
 * return fixed defaults until a trainer has been stored.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.TrainerWrap
import com.seltafen.repository.data.Trainer
import com.google.firebase.firestore.DocumentSnapshot

object TrainerRepository : BaseFireStoreRepository<TrainerWrap>() {
    private var currentTrainer: TrainerWrap? = null
    var trainer: TrainerWrap?
        @JvmName("trainer") get() = currentTrainer
        set(value) {
            currentTrainer = value
        }

    private fun trainerCollectionReference() = fireStore.collection("companies")

    private fun trainerDocReference(id: String) = trainerCollectionReference().document(id)

    override fun list(remotePath: String): LiveData<Resource<List<TrainerWrap>>> {
        TODO("Not yet implemented")
    }

    fun getCurrent(): LiveData<Resource<TrainerWrap>>? {
        // Returns null, with no request made, when no trainer id is stored in preferences.
        return trainerDocumentRef()?.let {
            if (it.isNotEmpty()) get(it) else null
        }
    }

    fun getTrainer(cid: String): LiveData<Resource<TrainerWrap>> {
        return get(trainerDocReference(cid).path)
    }

    private fun trainerDocumentRef(): String? {
        val trainerId = preference.trainerId
        return if (trainerId.isNotEmpty()) trainerDocReference(trainerId).path
        else null
    }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        // Expects a non-null snapshot that maps to Trainer; otherwise this cast throws.
        val trainerData = snapshot?.toObject(Trainer::class.java) as Trainer
        currentTrainer =
            TrainerWrap(snapshot!!.id, snapshot.reference.path, trainerData)
        trainer?.apply {
            // The raw "app_config" map is kept alongside the typed data.
            appConfigHash = snapshot["app_config"] as? HashMap<String, Any?>
        }
        // Only a path that already has an entry in docsLiveData receives the new value.
        docsLiveData[remotePath]?.value = Resource(currentTrainer)
    }

    fun exclusiveLogoutSupport(): Boolean {
        trainer ?: return false
        // A missing limit and a limit of 0 both mean the feature is off.
        val supported =
            trainer?.trainer?.appConfig?.exclusiveLoginLimit != null && trainer?.trainer?.appConfig?.exclusiveLoginLimit != 0
        return supported
    }

    fun getChatAttachmentMaxSize(): Double {
        // The chat config size wins, then the app config size, then 5.0.
        return trainer?.trainer?.chatConfig?.client_max_file_size ?: trainer?.trainer?.appConfig?.client_chat_file_max_size ?: 5.0
    }

    fun getChatVideoMaxSize(): Double {
        return trainer?.trainer?.chatConfig?.client_max_video_size ?: 16.0
    }

    fun getChatVideoMaxDuration(): Double {
        return trainer?.trainer?.chatConfig?.client_max_video_duration ?: 60.0
    }

    fun getTrainer() = currentTrainer
    val current @JvmName("current") get() = getCurrent()
    val chatAudioMaxDuration @JvmName("chatAudioMaxDuration") get() = getChatAudioMaxDuration()

    fun getChatAudioMaxDuration(): Int {
        return trainer?.trainer?.chatConfig?.client_max_audio_duration ?: 90
    }
}
