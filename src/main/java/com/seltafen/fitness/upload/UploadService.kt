/*
 * Runs image uploads as a foreground service and keeps one notification, id 2456 on the
 * "image_upload" channel, in step with their progress. Each start request posts the foreground
 * notification first. It then reads the "fileToUpload" extra and, for a signed-in Firebase user,
 * forces an ID token refresh before passing the path to ImageUploadUtils. Progress arrives as
 * NotificationUploadData events on the event bus, which the service joins in onCreate and leaves
 * in onDestroy, and each event replaces the notification under the same id. An event marked
 * allProcessed takes the service out of the foreground and stops it.
 */
package com.seltafen.fitness.upload

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.seltafen.fitness.R
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.common.NotificationUploadData
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.repository.util.ConfigUtils
import com.google.firebase.auth.FirebaseAuth
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UploadService : Service() {
    override fun onCreate() {
        super.onCreate()
        FitnessEventBus.subscribe(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //To make handle the service to be in foreground to avoid running in background since services are mostly running in background
        //Since this is uploading the images, it shall be kept in foreground tasks
        startForeground(
            2456,
            initNotification()
        )
        // START_STICKY lets the system restart the service with a null intent after its process is
        // killed; then nothing is uploaded, but the service stays in the foreground.
        if (intent != null) {
            val fileToUplaod = intent.extras?.getString("fileToUpload")
            if (fileToUplaod != null) {
                val currUser = FirebaseAuth.getInstance().currentUser
                if(currUser!=null) {
                    // The upload runs whether the forced token refresh succeeds or fails, so a
                    // refresh error does not block it; with no signed-in user nothing is uploaded.
                    currUser.getIdToken(true)?.addOnSuccessListener {
                        ImageUploadUtils.uploadFileToFirebase(fileToUplaod)
                    }?.addOnFailureListener {
                        ImageUploadUtils.uploadFileToFirebase(fileToUplaod)
                    }
                }
            }
        }
        return START_STICKY
    }


    private fun initNotification(): Notification {
        val builder =
            NotificationCompat.Builder(
                this,
                "image_upload"
            )

        //Creating the notification channel if SDK >=26 and it does not exist yet
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            getNotificationManager().getNotificationChannel("image_upload") == null
        ) {
            // On API 26 and later the channel must exist before the notification is shown;
            // IMPORTANCE_LOW shows it without sound.
            getNotificationManager().run {
                createNotificationChannel(
                    NotificationChannel(
                        "image_upload",
                        getString(R.string.upload_notification_channel),
                        NotificationManager.IMPORTANCE_LOW
                    )
                )
            }
        }


        builder.run {
            setSmallIcon(R.drawable.ic_chat)
            setAutoCancel(false)
            setOnlyAlertOnce(true)
            setContentTitle(getString(R.string.upload_overall_checking))
        }

        return builder.build()
    }

    /**
     * Throws a RuntimeException instead of returning null when the service is missing or of
     * another type, so callers use the result directly.
     */
    private fun getNotificationManager() =
        getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: throw RuntimeException("Could not access notification manager")

    /**
     * MAIN thread mode delivers the event on the main thread whatever thread posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notificationUpdateEvent(event: NotificationUploadData) {
        updateNotification(event)
    }


    /**
     * Builds a fresh notification for each event; reusing id 2456 makes it replace the foreground
     * one.
     */
    private fun updateNotification(notificationUploadData: NotificationUploadData) {
        val builder =
            NotificationCompat.Builder(
                this,
                "image_upload"
            )
        val notificationIntent = Intent(this, HomeActivity::class.java)
        val pendingIntent: PendingIntent
        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is passed
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
        else
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
        // A color from ConfigUtils wins; only when it returns null is fd_highlight used.
        val notificationColor = ConfigUtils.getNotificationColor()
            ?: ContextCompat.getColor(this, R.color.fd_highlight)
        builder.run {
            setSmallIcon(R.drawable.ic_chat)
            setAutoCancel(true)
            setContentIntent(pendingIntent)
            setSmallIcon(R.mipmap.ic_notification)
            color = notificationColor
            setContentTitle(notificationUploadData.title)
            setContentText(notificationUploadData.contentMsg)
        }
        val notification = builder.build()
        // While work remains, these flags keep the user from dismissing the notification.
        if (!notificationUploadData.allProcessed) {
            notification.flags = notification.flags or Notification.FLAG_NO_CLEAR
            notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT
        } else {
            //all the requests are processed, hence we shall kill the notification and stop self
            builder.setOngoing(false)
            // Passing false detaches the notification without removing it, so the notify below
            // leaves the final message visible after stopSelf.
            stopForeground(false)
            stopSelf()

        }

        getNotificationManager().notify(2456, notification)
    }

    override fun onDestroy() {
        super.onDestroy()
        FitnessEventBus.unSubscribe(this)
    }

    /**
     * Returning null makes the service start-only, so no client can bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

}
