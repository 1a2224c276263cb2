/*
 * A foreground service that polls DownloadManager for the workout downloads the database marks as
 * pending or in progress, and writes each one's state and percentage back through the workout and
 * exercise DAOs. onStartCommand starts a single polling coroutine on an IO scope. That coroutine
 * calls updateDownloads once a second for as long as it reports active downloads, then leaves the
 * foreground and stops the service. A workout with its own media is tracked as one download. Any
 * other workout takes its state and percentage from its exercises' downloads. onDestroy cancels
 * the scope, which ends the loop.
 */
package com.seltafen.repository.manager

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.seltafen.fitness.R
import com.seltafen.repository.db.dao.DwExerciseDao
import com.seltafen.repository.db.dao.DwWorkoutDao
import com.seltafen.repository.db.entities.DWState
import com.seltafen.repository.db.entities.DwStatusInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Follows the queued workout downloads in DownloadManager and writes their state and percentage
 * to the database, once a second, until none is pending or running.
 */
class WoDownloadStatusService : Service(), KoinComponent {

    private val dwWorkoutDao: DwWorkoutDao by inject()
    private val dwExerciseDao: DwExerciseDao by inject()

    /**
     * The SupervisorJob keeps one failed child from cancelling the scope. The IO dispatcher is
     * used because each pass queries the database and DownloadManager.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The running loop. A repeated start command reuses it rather than launching a second one.
     */
    private var polling: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command. Re-posting the same notification id updates the existing
        // notification rather than adding another.
        startForeground(NOTIFICATION_ID, notification())
        if (polling?.isActive != true) {
            polling = scope.launch {
                // The first pass runs without waiting. The loop ends as soon as a pass finds
                // nothing pending or running, or when the scope is cancelled.
                while (isActive && updateDownloads()) delay(1000)
                stopForeground(true)
                stopSelf()
            }
        }
        // The system does not restart the service if it is killed, so a new start command is
        // needed to resume polling.
        return START_NOT_STICKY
    }

    /**
     * Returns whether some download is still pending or running.
     */
    private suspend fun updateDownloads(): Boolean {
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        var active = false
        // Only workouts still pending or in progress are touched; finished or failed ones keep
        // their stored state.
        dwWorkoutDao.getAllWorkouts().filter { it.dwStatusInfo.dwStatus in ACTIVE }.forEach { workout ->
            if (workout.media != null) {
                update(manager, workout.dwStatusInfo)
                dwWorkoutDao.insertOrReplace(workout)
            } else {
                // A missing workout-with-exercises row gives an empty list, which the steps below
                // treat as complete at 100 percent.
                val exercises = dwWorkoutDao.getWorkoutsWithExerciseForId(workout.woId)?.dwExercises.orEmpty()
                exercises.filter { it.dwStatusInfo.dwStatus in ACTIVE }.forEach {
                    update(manager, it.dwStatusInfo)
                    dwExerciseDao.insertOrReplace(it)
                }
                val states = exercises.map { it.dwStatusInfo.dwStatus }
                // If any exercise is still active, the workout stays in progress; otherwise any
                // failure fails it; otherwise it is complete. For example, states [COMPLETE,
                // FAILED, PENDING] give IN_PROGRESS.
                workout.dwStatusInfo.dwStatus = when {
                    states.any { it in ACTIVE } -> DWState.IN_PROGRESS
                    states.any { it == DWState.FAILED } -> DWState.FAILED
                    else -> DWState.COMPLETE
                }
                workout.dwStatusInfo.dwPercentage =
                    if (exercises.isEmpty()) 100 else exercises.sumOf { it.dwStatusInfo.dwPercentage } / exercises.size
                dwWorkoutDao.insertOrReplace(workout)
            }
            // Uses the state written in this pass, so a workout that finished now does not keep
            // the loop alive.
            if (workout.dwStatusInfo.dwStatus in ACTIVE) active = true
        }
        return active
    }

    private fun update(manager: DownloadManager, info: DwStatusInfo) {
        manager.query(DownloadManager.Query().setFilterById(info.dwIdentifier)).use { cursor ->
            if (!cursor.moveToFirst()) {
                info.dwStatus = DWState.FAILED
                return
            }
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            // Running, paused and any other status map to IN_PROGRESS.
            info.dwStatus = when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> DWState.COMPLETE
                DownloadManager.STATUS_FAILED -> DWState.FAILED
                DownloadManager.STATUS_PENDING -> DWState.PENDING
                else -> DWState.IN_PROGRESS
            }
            info.dwPercentage = when {
                status == DownloadManager.STATUS_SUCCESSFUL -> 100
                // Multiplying by 100 in Long before dividing keeps the percentage exact. For
                // example, 3 MB of 12 MB gives 25. An unknown total size of -1 gives 0.
                total > 0 -> (done * 100 / total).toInt()
                else -> 0
            }
        }
    }

    private fun notification() = NotificationCompat.Builder(this, CHANNEL_ID).run {
        // Notification channels exist only from Android O. The channel is created once and reused
        // afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, getString(R.string.downloadDownloadingState), NotificationManager.IMPORTANCE_LOW)
                )
            }
        }
        setSmallIcon(R.drawable.ic_chat)
        // Re-posting on later start commands does not alert again.
        setOnlyAlertOnce(true)
        setContentTitle(getString(R.string.downloadDownloadingState))
        build()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        const val NOTIFICATION_ID = 2457
        const val CHANNEL_ID = "workout_download"
        /**
         * States that count as still downloading, used by the filters and by the loop condition.
         */
        val ACTIVE = listOf(DWState.PENDING, DWState.IN_PROGRESS)
    }
}
