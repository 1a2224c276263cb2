/*
 * Works out local file names for workout and exercise media, measures how much of it is already on
 * disk, and builds the download records kept in the database. getDownloadableFileName sits at the
 * centre. The status check uses it to test whether files exist, the Vimeo, workout and exercise
 * builders use it for local paths, and its name without a path serves as the exercise's database
 * id. The two DAOs come from Koin through lazy injection, so Koin must be started before either
 * status lookup runs.
 */
package com.seltafen.fitness.modules.workout.utils

import android.net.Uri
import com.seltafen.fitness.modules.workout.viewmodel.WorkoutDownloadStatus
import com.seltafen.fitness.support.common.DownloadFileEvent
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.utils.dumpError
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.fitness.ui.enums.DownloadFileType
import com.seltafen.fitness.ui.enums.DownloadableFile
import com.seltafen.fitness.ui.enums.MediaEnums
import com.seltafen.fitness.ui.enums.MediaExtension
import com.seltafen.repository.data.ExerciseDetail
import com.seltafen.repository.data.MediaModel
import com.seltafen.repository.data.Workout
import com.seltafen.repository.data.vimeo.VimeoConfig
import com.seltafen.repository.db.dao.DwExerciseDao
import com.seltafen.repository.db.dao.DwWorkoutDao
import com.seltafen.repository.db.entities.DwExercise
import com.seltafen.repository.db.entities.DwMedia
import com.seltafen.repository.db.entities.DwStatusInfo
import com.seltafen.repository.db.entities.DwWorkout
import com.seltafen.repository.extension.md5FileString
import com.seltafen.repository.model.misc.MediaResponse
import java.io.File
import org.koin.core.KoinComponent
import org.koin.core.inject

object WorkoutUtils : KoinComponent {

    private val dwWorkoutDao: DwWorkoutDao by inject()
    private val dwExerciseDao: DwExerciseDao by inject()

    /**
     * Only these two types count toward download progress. Vimeo and any other type are skipped by
     * checkWorkoutMediaDownloadStatus.
     */
    fun getDownloadableMediaEnum(): List<String> {
        return listOf(MediaEnums.VIDEO.value, MediaEnums.IMAGE.value)
    }

    /**
     * Returns the status and a whole-number percentage. Example: with 4 video or image entries and
     * 3 matching files on disk, the percentage is 75 and the status comes from the partial branch.
     */
    fun checkWorkoutMediaDownloadStatus(mediaList: List<MediaModel>): Pair<WorkoutDownloadStatus, Int> {
        val downloadableMediaEnums: List<String> = getDownloadableMediaEnum()
        var totalMedia = 0
        var downloadedMedia = 0
        mediaList.forEach { mediaModel ->
            if (downloadableMediaEnums.contains(mediaModel.type)) {
                totalMedia++
                val localFileName = getDownloadableFileName(mediaModel)
                val file = File(localFileName)
                if (file.exists()) {
                    downloadedMedia++
                }
            }
        }
        dumpError("$totalMedia -> $downloadedMedia")
        // The division is truncated by toInt, so 2 of 3 files gives 66, not 67.
        val percentage: Int = when {
            totalMedia == 0 -> 0
            downloadedMedia == 0 -> 0
            else -> {
                (downloadedMedia.toDouble() / totalMedia * 100.0).toInt()
            }
        }
        dumpError("$percentage")

        val status = when {
            totalMedia == 0 -> {
                WorkoutDownloadStatus.NONE
            }
            downloadedMedia == 0 -> {
                WorkoutDownloadStatus.NO_DOWNLOAD
            }
            downloadedMedia == totalMedia -> {
                WorkoutDownloadStatus.DOWNLOADED
            }
            // A partial set counts as in progress only while a sticky DownloadFileEvent exists
            // with inProgress set. With no such event, or one that has finished, the result is
            // NO_DOWNLOAD.
            downloadedMedia < totalMedia -> {
                val stickyEvent =
                    FitnessEventBus.getStickyEvent(DownloadFileEvent::class.java)
                stickyEvent?.let {
                    if (it.inProgress) {
                        WorkoutDownloadStatus.DOWNLOAD_IN_PROGRESS
                    } else {
                        WorkoutDownloadStatus.NO_DOWNLOAD
                    }
                } ?: kotlin.run {
                    WorkoutDownloadStatus.NO_DOWNLOAD
                }
            }
            else -> {
                WorkoutDownloadStatus.NONE
            }
        }
        return Pair(status, percentage)
    }

    /**
     * Builds the local name by hashing the media URL through md5FileString. With withPath set to
     * false it returns the bare name, and any type not handled below gives an empty string.
     */
    fun getDownloadableFileName(
        media: MediaModel,
        withPath: Boolean = true
    ): String {
        return when (media.type) {
            MediaEnums.VIDEO.value -> {
                val url = media.url
                // startindex is the position of the first '?', or the URL length when there is
                // none. For "a/v.mp4?t=1" the base becomes "a/v.mp4" and "?t=1" is passed on as
                // the query part. A null URL skips both substrings, so the name falls back to an
                // empty string.
                val startindex: Int =
                    url?.let { it -> if (it.indexOf("?") == -1) it.length else it.indexOf("?") }
                        ?: 0

                val actualVideoURL = url?.substring(0, startindex)
                val extension = url?.substring(startindex)

                val fileName = actualVideoURL?.let {
                    it.md5FileString(MediaExtension.VIDEO_MP4.value, extension)
                }
                if (withPath) {
                    FileUtils.getDownloadFileLocalPath(
                        fileName ?: "",
                        DownloadFileType.WO_VIDEO_FILE.value
                    )
                } else {
                    fileName ?: ""
                }
            }
            // Images are stored under the same download type as videos, WO_VIDEO_FILE.
            MediaEnums.IMAGE.value -> {
                val url = media.url
                val startindex: Int =
                    url?.let { it -> if (it.indexOf("?") == -1) it.length else it.indexOf("?") }
                        ?: 0
                val actualVideoURL = url?.substring(0, startindex)
                val extension = url?.substring(startindex)
                // keeps the default file extension, only the query part is passed
                val fileName = actualVideoURL?.let {
                    it.md5FileString(queryParam = extension)
                }

                if (withPath) {
                    FileUtils.getDownloadFileLocalPath(
                        fileName ?: "",
                        DownloadFileType.WO_VIDEO_FILE.value
                    )
                } else {
                    fileName ?: ""
                }
            }
            // Unlike the two branches above, the Vimeo branch hashes the whole URL, including any
            // query string, with only the mp4 extension.
            MediaEnums.VIMEO.value -> {
                val url = media.url
                val fileName = url?.let {
                    it.md5FileString(MediaExtension.VIDEO_MP4.value)
                }

                if (withPath) {
                    FileUtils.getDownloadFileLocalPath(fileName ?: "", DownloadFileType.WO_VIDEO_FILE.value)
                } else {
                    fileName ?: ""
                }
            }
            else -> {
                ""
            }
        }
    }

    /**
     * If the URL ends with the HLS playlist extension, its last path segment "name.ext" is
     * replaced by "name_original." plus the mp4 extension. If the segment is null, the result is
     * null. Any other URL is returned unchanged. String.replace changes every place where that
     * segment text occurs in the URL.
     */
    fun getPlaylistVideoUrl(url: String): String? {
        return if (url.endsWith(MediaExtension.VIDEO_HLS_PLAYLIST.value)) {
            val uri: Uri? = Uri.parse(url)
            val filedName: String? = uri?.lastPathSegment
            val baseUrl = filedName?.let {
                url.replace(
                    it,
                    it.split(".").getOrNull(0) + "_original." + MediaExtension.VIDEO_MP4.value
                )
            }
            baseUrl
        } else
            url
    }

    /**
     * The download link comes from the config and is empty when absent. Both file names are
     * derived from actualUrl through the Vimeo branch, so the local file is keyed to that URL
     * rather than to the download link.
     */
    fun getWODownloadableVimeoObject(config: VimeoConfig, actualUrl: String): DownloadableFile {
        val downloadUrl: String = config.downloadLink ?: ""
        FileUtils.getExtentionName(downloadUrl)
        val fileName =
            getDownloadableFileName(MediaModel(MediaEnums.VIMEO.value, actualUrl))
        val downloadableFile =
            DownloadableFile(
                DownloadFileType.WO_VIDEO_FILE,
                getDownloadableFileName(MediaModel(MediaEnums.VIMEO.value, actualUrl), false),
                downloadUrl,
                fileName
            )
        return downloadableFile
    }

    /**
     * Only single-video workouts get a media record, built from the first entry of workout.media.
     * Workouts that are not single-video, or whose first entry is null, get null.
     */
    fun getWorkoutDownloadMedia(workout: Workout, workoutMediaResponse: MediaResponse?): DwMedia? {
        return if (workout.isSingleVideo == true) {
            val media = workout.media?.get(0)
            media?.let {
                val mediaUrl = it.url ?: ""
                val downloadUrl = workoutMediaResponse?.dl_url ?: ""
                val mediaLocalFile = getDownloadableFileName(MediaModel(it.type, it.url))
                DwMedia(mediaUrl, downloadUrl, mediaLocalFile)
            }
        } else {
            null
        }
    }

    /**
     * Returns null when the exercise has no media. The pair's second element is the name without a
     * path, which callers use as the exercise id.
     */
    fun getExerciseDownloadMedia(
        exercise: ExerciseDetail,
        exerciseMediaResponse: MediaResponse?
    ): Pair<DwMedia, String>? {
        val media = exercise.exerciseMedia ?: return null

        val mediaUrl = media.url ?: ""
        val downloadUrl = exerciseMediaResponse?.dl_url ?: ""
        val mediaLocalFile = getDownloadableFileName(media)
        val actualMediaFile = getDownloadableFileName(media, false)
        return Pair(DwMedia(mediaUrl, downloadUrl, mediaLocalFile), actualMediaFile)
    }

    /**
     * The media of an existing record is replaced only on the returned object, not written back
     * through the DAO here. A new record starts with DwStatusInfo.getInitialDownloadInfo().
     */
    suspend fun getWorkoutDownloadStatus(
        workout: Workout,
        workoutMediaResponse: MediaResponse?
    ): DwWorkout {
        // fetch from db using workout id
        val workoutFromDb = dwWorkoutDao.getWorkoutForId(workout.id ?: "")

        // if downloaded workout exist then update media
        workoutFromDb?.media = getWorkoutDownloadMedia(workout, workoutMediaResponse)
        // if workout does not exist in database then create workout with initial status
        val dwWorkout: DwWorkout = workoutFromDb ?: DwWorkout(
            workout.id ?: "", workout.refName ?: "", workout.nameLocalized ?: "",
            workout.type ?: "", getWorkoutDownloadMedia(workout, workoutMediaResponse),
            DwStatusInfo.getInitialDownloadInfo()
        )

        // return DwWorkout object
        return dwWorkout
    }

    suspend fun getExerciseDownloadStatus(
        exerciseRef: String,
        exerciseModel: ExerciseDetail,
        exerciseMediaResponse: MediaResponse?
    ): DwExercise {
        val pair = getExerciseDownloadMedia(exerciseModel, exerciseMediaResponse)
        // The id is the hashed local file name, so exercises whose media share a URL resolve to
        // the same row. An exercise without media uses an empty id.
        val id = pair?.second ?: ""

        val exerciseFromDb = dwExerciseDao.getExerciseStatusForId(id)
        // When no row matches, a new DwExercise is built with the initial download info. Its media
        // is null if the exercise had none.
        return exerciseFromDb ?: DwExercise(
            id, exerciseRef, exerciseModel.nameLocalized ?: "",
            exerciseModel.type ?: "", pair?.first, DwStatusInfo.getInitialDownloadInfo()
        )
    }
}
