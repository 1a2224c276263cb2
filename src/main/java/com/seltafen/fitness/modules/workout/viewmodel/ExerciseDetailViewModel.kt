/*
 * Loads one exercise through ExerciseRepository and caches its detail in a map keyed by
 * ExerciseDataSource. It turns that detail into an ExerciseDetailData and publishes it as a
 * DataState through a MediatorLiveData. getExerciseDetails must deliver a successful result before
 * isAudioDisabled or isVideoSquare are called, because they cast the cached EXERCISE entry to
 * ExerciseDetail. Media type and URL come from the first media item, with the thumbnail as a
 * fallback when the trainer's workout config allows it. Vimeo config is fetched separately and
 * copied into its own LiveData.
 */
package com.seltafen.fitness.modules.workout.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import com.seltafen.fitness.modules.workout.cell.exerciseDetail.ExerciseDetailData
import com.seltafen.fitness.modules.workout.cell.exerciseDetail.ExerciseInstructionCell
import com.seltafen.fitness.modules.workout.utils.ExerciseDataSource
import com.seltafen.fitness.modules.workout.utils.WorkoutUtils
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.model.toFailureDataState
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.enums.MediaEnums
import com.seltafen.repository.core.ExerciseRepository
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.VimeoRepository
import com.seltafen.repository.data.ExerciseDetail
import com.seltafen.repository.data.MediaModel
import com.seltafen.repository.data.vimeo.VimeoConfig
import com.seltafen.repository.toberemoved.TAGS

import java.io.File

class ExerciseDetailViewModel(app: Application) : BaseScopeViewModel(app) {
    private val exerciseUnitsToResponseMap: MutableMap<ExerciseDataSource, Any?> by lazy {
        mutableMapOf<ExerciseDataSource, Any?>()
    }
    private val _exerciseLiveData: MediatorLiveData<DataState<ExerciseDetailData>> by lazy {
        MediatorLiveData<DataState<ExerciseDetailData>>()
    }
    val exerciseLiveData: LiveData<DataState<ExerciseDetailData>> by lazy {
        _exerciseLiveData
    }
    private val vimeoConfigLiveData = MutableLiveData<Resource<VimeoConfig>>()

    fun getExerciseDetails(exerciseDocRefPath: String) {
        // The source is added only while no value has been posted yet, so a later call after a
        // result has arrived leaves the existing subscription alone.
        if (_exerciseLiveData.value == null) {
            _exerciseLiveData.addSource(ExerciseRepository.get(exerciseDocRefPath)) { resource ->
                if (resource.isSuccessful()) {
                    // prepareData reads the detail back out of this map, so it has to be stored
                    // before that call.
                    exerciseUnitsToResponseMap[ExerciseDataSource.EXERCISE] =
                        resource.data()?.exDetail
                    prepareData()
                } else {
                    // A failed resource is turned into a failure DataState, and prepareData is
                    // skipped.
                    _exerciseLiveData.postValue(((resource.error()).toFailureDataState()))
                }
            }
        }
    }

    private fun prepareData() {
        val exerciseModel =
            exerciseUnitsToResponseMap[ExerciseDataSource.EXERCISE] as ExerciseDetail
        val appModel = ExerciseDetailData(exerciseModel.nameLocalized,
            exerciseModel.descLocalized,
            exerciseModel.thumbnail,
            getType(exerciseModel, exerciseModel.media),
            getUrl(exerciseModel, exerciseModel.media),
            exerciseModel.muscleGroups?.joinToString(", ") {
                // Each tag id is looked up in its tag group, and an unknown id becomes " - ". For
                // example, ids [a, b] where only a resolves give "<name of a>,  - ". A null list
                // leaves this field null.
                TagsRepository.getTagWrap(TAGS.MUSCLEGROUPS.value)?.valueOf(it) ?: " - "
            },
            exerciseModel.equipments?.joinToString(", ") {
                TagsRepository.getTagWrap(TAGS.EQUIPMENTS.value)?.valueOf(it) ?: " - "
            },
            exerciseModel.type,
            exerciseModel.steps?.map {
                // Every instruction cell is given the total number of steps alongside its own
                // step.
                ExerciseInstructionCell(it, exerciseModel.steps?.size ?: 0)
            } ?: arrayListOf<ExerciseInstructionCell>(),
            exerciseModel.bodyParts?.joinToString(", ") {
                TagsRepository.getTagWrap(TAGS.BODYPARTS.value)?.valueOf(
                    it
                ) ?: " - "
            })
        // postValue can be called from any thread, and observers get the value on the main thread.
        _exerciseLiveData.postValue(DataState.Success(data = appModel))
    }

    fun isAudioDisabled(): Boolean {
        val exerciseModel =
            exerciseUnitsToResponseMap[ExerciseDataSource.EXERCISE] as ExerciseDetail
        // A missing mute flag counts as not muted.
        return exerciseModel.isMuteVideo ?: false
    }

    fun isVideoSquare(): Boolean {
        val exerciseModel =
            exerciseUnitsToResponseMap[ExerciseDataSource.EXERCISE] as ExerciseDetail

        return exerciseModel.isCropSquare ?: false
    }

    /**
     * The type comes from the first media item. With no type, it is MediaEnums.IMAGE only when a
     * non-empty thumbnail exists and the trainer config turns on thumbnails in workout progress.
     * Otherwise it is an empty string.
     */
    private fun getType(exModel: ExerciseDetail, media: List<MediaModel>?): String {
        val isValidString = media?.getOrNull(0)?.type
        return if (isValidString != null) {
            isValidString
        } else {
            return if (exModel.thumbnail.isNullOrEmpty().not() && TrainerRepository.getTrainer()
                    ?.trainer?.workoutConfig?.showThumbnailInWorkoutProgress == true
            ) {
                MediaEnums.IMAGE.value
            } else {
                ""
            }

        }
    }

    private fun getUrl(exModel: ExerciseDetail, media: List<MediaModel>?): String {
        // For a downloadable type, a local file path from WorkoutUtils is used if that file
        // exists, otherwise the remote URL. For example, a missing local file with remote URL u
        // returns u.
        var mediaUrl = if (WorkoutUtils.getDownloadableMediaEnum()
                .contains(media?.getOrNull(0)?.type)
        ) {
            //if its Downloadable Media, check is there is any local video available.
            var downloadableUrl =
                if (media?.getOrNull(0)?.url == null) null else WorkoutUtils.getDownloadableFileName(
                    media!![0]
                ).let {
                    val file = File(it)
                    if (file.exists()) it else null
                }
            //Add Check In case if Downloadable Media is not available.
            downloadableUrl ?: media?.getOrNull(0)?.url

        } else {
            media?.getOrNull(0)?.url
        }
        //Add Check In case if there is no url available
        mediaUrl = mediaUrl ?: if (exModel.thumbnail.isNullOrEmpty().not() && TrainerRepository.getTrainer()
                ?.trainer?.workoutConfig?.showThumbnailInWorkoutProgress == true
        ) exModel.thumbnail!! else ""
        return mediaUrl
    }

    fun getVimeoConfig(id: String): LiveData<Resource<VimeoConfig>> {
        // Each config emitted by the repository is copied into vimeoConfigLiveData, which is then
        // returned as the switched source.
        return Transformations.switchMap(VimeoRepository.getVimeoConfig(id)) {
            vimeoConfigLiveData.value = it
            vimeoConfigLiveData
        }
    }
}
