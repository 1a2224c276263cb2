/*
 * Runs as a foreground service that fetches a list of DownloadableFile items one after another on
 * an IO coroutine scope. onStartCommand shows the notification, reads the list from the intent and
 * posts the running event. It then launches a coroutine that calls download for each file, posts
 * the finished event and stops the service. The service owns the scope and cancels it in
 * onDestroy.
 */
package com.seltafen.fitness.upload

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.seltafen.fitness.R
import com.seltafen.fitness.support.common.DownloadFileEvent
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.ui.enums.DownloadableFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber
import java.io.File

/**
 * Downloads a workout's media files ("fileToDownload") to their local paths in the foreground. A
 * sticky DownloadFileEvent tells the workout screens a download is running, and is posted again
 * after each file and with inProgress false at the end.
 */
class DownloadService : Service() {

    /**
     * SupervisorJob stops one failed coroutine from cancelling the coroutines started by other
     * commands.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = OkHttpClient()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification is shown before any work starts, so the downloads run under a visible
        // notification.
        startForeground(NOTIFICATION_ID, initNotification())
        // A missing intent or a missing extra gives an empty list. The coroutine then posts the
        // finished event and stops at once.
        val files = intent?.getParcelableArrayListExtra<DownloadableFile>("fileToDownload").orEmpty()
        FitnessEventBus.postEventSticky(DownloadFileEvent(true))
        scope.launch {
            files.forEach {
                download(it)
                // This is posted after every file, whether it was downloaded, skipped or failed,
                // because download catches its own exceptions.
                FitnessEventBus.postEventSticky(DownloadFileEvent(true))
            }
            FitnessEventBus.postEventSticky(DownloadFileEvent(false))
            stopForeground(true)
            // stopSelf with this startId stops the service only if no later start command has
            // arrived.
            stopSelf(startId)
        }
        // If the system kills the service, it is not restarted, so an interrupted list is not
        // resumed.
        return START_NOT_STICKY
    }

    /**
     * Writes to a ".part" file first, so that a file only exists under its name once complete.
     */
    private fun download(file: DownloadableFile) {
        val target = File(file.localFilePath)
        // A file that already exists at its path is kept, so a repeated request skips files that
        // are already done.
        if (target.exists()) return
        try {
            client.newCall(Request.Builder().url(file.downloadUrl).build()).execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    Timber.e("Download of ${file.fileName} failed: ${response.code()}")
                    return
                }
                target.parentFile?.mkdirs()
                val part = File(target.path + ".part")
                part.outputStream().use { body.byteStream().copyTo(it) }
                part.renameTo(target)
            }
        } catch (e: Exception) {
            Timber.e(e, "Download of ${file.fileName} failed")
        }
    }

    private fun initNotification(): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager.getNotificationChannel(CHANNEL_ID) == null
        ) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.download_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_wo_download)
            .setOnlyAlertOnce(true)
            .setContentTitle(getString(R.string.downloadDownloadingState))
            .build()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIFICATION_ID = 2457
        private const val CHANNEL_ID = "file_download"
    }
}
