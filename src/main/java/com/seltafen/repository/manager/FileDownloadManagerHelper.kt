/*
 * Keeps workout and exercise media downloads, made through Android's DownloadManager, in step with
 * the workout, exercise and cross-reference DAO records and with the media files on disk. A
 * workout either has one media file of its own or is built from exercises that each have their own
 * media, and startDownload takes one path or the other depending on that. Each queued download id
 * is stored in dwStatusInfo.dwIdentifier, so the stop and delete methods can later cancel it with
 * remove. Public calls launch on Dispatchers.IO in a scope backed by a SupervisorJob. An exercise
 * shared by several workouts is kept until no other workout refers to it.
 */
package com.seltafen.repository.manager

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.common.WorkoutDeleteEvent
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.repository.db.dao.DwExerciseDao
import com.seltafen.repository.db.dao.DwWorkoutDao
import com.seltafen.repository.db.dao.DwWorkoutExerciseCrossRefDao
import com.seltafen.repository.db.entities.DWState
import com.seltafen.repository.db.entities.DwExercise
import com.seltafen.repository.db.entities.DwMedia
import com.seltafen.repository.db.entities.DwWorkoutDwExerciseCrossRef
import com.seltafen.repository.db.entities.DwWorkoutWithDwExercise
import java.io.File
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject
import kotlin.coroutines.CoroutineContext

class FileDownloadManagerHelper : KoinComponent, CoroutineScope {

    companion object {
        private var downloadManager: FileDownloadManagerHelper? = null

        /**
         * Lazily creates one shared instance; the field is never cleared, so every caller shares
         * the same scope and job. Koin must already be started, because construction resolves the
         * injected fields.
         */
        @Synchronized
        fun getInstance(): FileDownloadManagerHelper {
            if (downloadManager == null) {
                downloadManager = FileDownloadManagerHelper()
            }
            return downloadManager!!
        }
    }

    private val applicationContext: Application by inject()

    private val dwWorkoutDao: DwWorkoutDao by inject()
    private val dwExerciseDao: DwExerciseDao by inject()
    private val dwWorkoutExerciseCrossRefDao: DwWorkoutExerciseCrossRefDao by inject()

    /**
     * Property initializers run in declaration order, and inject is lazy, so reading
     * applicationContext here resolves it from Koin at construction time.
     */
    private var mManager: DownloadManager =
        applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * With a SupervisorJob, one failing launch does not cancel the others; the job itself is never
     * cancelled.
     */
    private val job: CompletableJob = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Updates the DAO records, queues the downloads and then starts WoDownloadStatusService, all
     * on a background coroutine; the method returns before any of this finishes.
     */
    fun startDownload(downloadableWorkout: DwWorkoutWithDwExercise) {
        launch(Dispatchers.IO) {

            //workout download
            // to check if now we also have to remove some of the exercise from local workouts which are not required
            val workoutWithExercise =
                dwWorkoutDao.getWorkoutForId(downloadableWorkout.dwWorkout.woId)
            if (workoutWithExercise != null) {
                val existingRef =
                    dwWorkoutExerciseCrossRefDao.getCrossRefForWorkoutId(workoutWithExercise.woId)
                // Example: existing refs for exercises A, B and C, with an incoming list of A and
                // C, put only B into delete.
                val (delete, save) = existingRef.partition {
                    !downloadableWorkout.dwExercises.map { it.exeId }.contains(it.exeId)
                }
                delete.forEach {
                    // If the exercise row is already gone, both its deletion and the removal of
                    // its cross-ref are skipped.
                    val ex = dwExerciseDao.getExerciseStatusForId(it.exeId) ?: return@forEach
                    deleteExercise(ex, downloadableWorkout.dwWorkout.woId)
                    dwWorkoutExerciseCrossRefDao.deleteCrossRef(it.exeId, it.woId)
                }

                //remove old file
                val path = workoutWithExercise.media?.mediaLocalUrl
                if (path != null) {
                    val file = File(path)
                    if (file.exists()) {
                        file.delete()
                    }
                }
            }

            // A workout with its own media is downloaded as a single file; its exercises are not
            // queued and not linked.
            if (downloadableWorkout.dwWorkout.media != null) {
                downloadableWorkout.dwWorkout.media?.let { media ->
                    val downloadId =
                        queue(
                            downloadableWorkout.dwWorkout.name,
                            media
                        )
                    // PENDING and the DownloadManager id are stored on the row, so
                    // stopWorkoutSingle and deleteWorkoutSingle can cancel this download later.
                    downloadableWorkout.dwWorkout.apply {
                        dwStatusInfo.dwStatus = DWState.PENDING
                        dwStatusInfo.dwIdentifier = downloadId
                    }
                    dwWorkoutDao.insertOrReplace(downloadableWorkout.dwWorkout)
                }
                startListenerService()
                return@launch
            }

            //if exercise download
            downloadableWorkout.dwExercises.forEach {
                val status = dwExerciseDao.getExerciseStatusForId(it.exeId)
                // An exercise that is already finished or in flight is only linked to this
                // workout, not queued again; an exercise in any other state is downloaded again.
                if (status != null && listOf(
                        DWState.COMPLETE,
                        DWState.PENDING,
                        DWState.START,
                        DWState.IN_PROGRESS
                    ).contains(status.dwStatusInfo.dwStatus)
                ) {
                    // manage existing ref for workouts
                    saveCrossRef(downloadableWorkout.dwWorkout.woId, it.exeId)
                    return@forEach
                }
                val media = it.media
                // An exercise without media is neither saved nor linked.
                if (media == null) return@forEach
                val downloadId = queue(it.name, media)
                it.apply {
                    dwStatusInfo.dwStatus = DWState.PENDING
                    dwStatusInfo.dwIdentifier = downloadId
                }
                dwExerciseDao.insertOrReplace(it)
                // manage existing ref for workouts
                saveCrossRef(downloadableWorkout.dwWorkout.woId, it.exeId)
            }
            // Only the status changes here; the workout's dwIdentifier stays as it came in,
            // because no workout-level download was queued.
            downloadableWorkout.dwWorkout.apply {
                dwStatusInfo.dwStatus = DWState.PENDING
            }
            dwWorkoutDao.insertOrReplace(downloadableWorkout.dwWorkout)
            startListenerService()

        }

    }

    private suspend fun saveCrossRef(woId: String, exeId: String) {
        dwWorkoutExerciseCrossRefDao.insertExerciseWorkoutRef(
            DwWorkoutDwExerciseCrossRef(
                woId,
                exeId
            )
        )
    }

    fun startListenerService(){
        // Called after every download start; a service started with startForegroundService must
        // call startForeground soon after it starts.
        val serviceIntent = Intent(applicationContext, WoDownloadStatusService::class.java)
        ContextCompat.startForegroundService(applicationContext, serviceIntent)
    }

    /**
     * Deletes any file already at the destination before queuing. The notification is hidden,
     * which on Android needs the DOWNLOAD_WITHOUT_NOTIFICATION permission. The title is taken from
     * the id argument.
     */
    private fun queue(id: String, info: DwMedia): Long {
        val file = File(info.mediaLocalUrl)
        if (file.exists()) {
            file.delete()  //If file exist delete from local
        }
        val uri = Uri.parse(info.mediaDownloadableUrl)
        val request = DownloadManager.Request(uri)
        request.setDestinationUri(Uri.fromFile(file))
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_HIDDEN
        )
        request.setVisibleInDownloadsUi(false)
        request.setTitle(id)
        return mManager.enqueue(request)
    }

    /**
     * Deletes each workout, then the whole wo_video directory, ignoring any error, and only then
     * posts WorkoutDeleteEvent; deleteWorkout posts no event.
     */
    fun deleteAllWorkouts() {
        launch(Dispatchers.IO) {
            val allWorkouts = dwWorkoutDao.getAllWorkouts()
            allWorkouts.forEach {
                deleteWorkoutSingle(it.woId)
            }
            //to remove the whole wo_video download directory
            try {
                File(FileUtils.getDownloadFileLocalPath("", "wo_video")).deleteRecursively()
            } catch (e: Exception) {
            }
            FitnessEventBus.postEvent(WorkoutDeleteEvent())
        }
    }

    fun deleteWorkout(id: String) {
        launch(Dispatchers.IO) {
            deleteWorkoutSingle(id)
        }

    }

    /**
     * The workout row is deleted before its exercises. Its cross-refs still exist until further
     * down, so deleteExercise leaves this workout out of its count by id.
     */
    private suspend fun deleteWorkoutSingle(id: String) {
        val workout = dwWorkoutDao.getWorkoutsWithExerciseForId(id)
        val woId = workout?.dwWorkout?.woId ?: ""
        dwWorkoutDao.deleteWorkoutById(woId)

        // remove all the exercise which belongs to this workout
        if (workout?.dwWorkout?.media == null) {
            workout?.dwExercises?.forEach { deleteExercise(it, workout.dwWorkout.woId) }
        }
        val status = workout?.dwWorkout?.dwStatusInfo
        if (status != null) stopOngoingDownloading(status.dwIdentifier)
        dwWorkoutExerciseCrossRefDao.deleteCrossRefForWorkoutId(woId)
        val path = workout?.dwWorkout?.media?.mediaLocalUrl
        if (path != null) {
            val file = File(path)
            if (file.exists()) {
                // At this point it will delete the media file of this workout
                file.delete()
            }
        }
    }

    private suspend fun stopOngoingDownloading(identifier: Long): Int {
        // Returns the number of downloads removed, which is 0 when the id matches none.
        return mManager.remove(identifier)
    }

    /**
     * Example: an exercise linked to W1 and W2, deleted for W1, leaves [W2], so it is kept. Linked
     * only to W1, the list is empty, so its download is cancelled and its row and file are
     * deleted.
     */
    private suspend fun deleteExercise(woExercise: DwExercise, workoutId: String) {
        val allWorkoutIds =
            dwExerciseDao.getExerciseWithWorkouts(woExercise.exeId)?.dwWorkouts?.map { it.woId }
                .orEmpty().toMutableList()
        allWorkoutIds.remove(workoutId)

        // Do not remove this exercise because it is being used in other workouts
        if (allWorkoutIds.isNotEmpty()) return

        stopOngoingDownloading(woExercise.dwStatusInfo.dwIdentifier)

        dwExerciseDao.deleteExerciseById(woExercise.exeId)
        val path = woExercise.media?.mediaLocalUrl
        if (path != null) {
            val file = File(path)
            if (file.exists()) {
                // At this point it will delete the media file of this exercise
                file.delete()
            }
        }
    }

    /**
     * Cancels the downloads of unfinished exercises and then the workout's own download id. The
     * workout row is deleted only if it has its own media and remove reported 0.
     */
    fun stopWorkoutSingle(id: String) {
        launch(Dispatchers.IO) {
            val workout = dwWorkoutDao.getWorkoutsWithExerciseForId(id)

            if (workout?.dwWorkout?.media == null) {
                workout?.dwExercises?.forEach { stopExercise(it, workout.dwWorkout.woId) }
            }
            val status = workout?.dwWorkout?.dwStatusInfo ?: return@launch
            val result = stopOngoingDownloading(status.dwIdentifier)
            if (result == 0 && workout.dwWorkout.media != null){
                dwWorkoutDao.deleteWorkoutById(id)
            }
        }

    }

    private suspend fun stopExercise(woExercise: DwExercise, workoutId: String) {
        // Finished exercises are skipped, so their downloaded files stay in use by other workouts.
        if (woExercise.dwStatusInfo.dwStatus != DWState.COMPLETE)
            stopOngoingDownloading(woExercise.dwStatusInfo.dwIdentifier)
    }

    fun stopDownloading() {

    }

}
