/*
 * Wraps Google Fit access around one shared FitnessOptions that lists the read permissions. Each
 * public call first checks through GoogleSignIn that the account granted those permissions, and
 * otherwise returns early, returns null or returns false. initializedGoogleFit starts the
 * permission request from the activity, and the answer comes back later under the request code.
 * Once access is granted, recording-client subscriptions start or stop calorie and heart-rate
 * collection, while history-client reads return aggregated data in one-day buckets, either through
 * callbacks or as a Task for the caller. Small helpers convert meters and format counts.
 */
package com.seltafen.fitness.ui.googlefit

import android.content.Context
import com.seltafen.fitness.ui.core.BaseActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

object GoogleFitApi {

    /**
     * Passed to requestPermissions, so the activity's result handler can recognise the Google Fit
     * permission answer by this code.
     */
    const val GOOGLE_FIT_SETUP_REQUEST_CODE = 12434

    //Read access to calories, steps, heart rate, distance and move minutes
    var fitnessOptions: FitnessOptions = FitnessOptions.builder()
        .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
        .addDataType(DataType.AGGREGATE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)

        .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
        .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
        .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_READ)
        .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
        .addDataType(DataType.AGGREGATE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
        .addDataType(DataType.TYPE_MOVE_MINUTES, FitnessOptions.ACCESS_READ)
        .addDataType(DataType.AGGREGATE_MOVE_MINUTES, FitnessOptions.ACCESS_READ)

        .build()


    /**
     * Check google fit connected or not
     */
    fun checkGoogleFitStatus(context: Context): Boolean {
        // True only when the account holds every data type listed in fitnessOptions.
        return GoogleSignIn.hasPermissions(
            GoogleSignIn.getAccountForExtension(
                context, fitnessOptions
            ), fitnessOptions
        )
    }


    /**
     * Initialize google fit.
     * This will trigger the permission flow to connect with google fit
     */
    fun initializedGoogleFit(
        context: Context,
        requestCode: Int = GOOGLE_FIT_SETUP_REQUEST_CODE
    ): Boolean {

        val account = GoogleSignIn.getAccountForExtension(context, fitnessOptions)

        val isConnected = GoogleSignIn.hasPermissions(account, fitnessOptions)

        // The context must be a BaseActivity, because the cast throws for any other context.
        if (!isConnected) {
            GoogleSignIn.requestPermissions(
                context as BaseActivity<*>,
                requestCode,
                account,
                fitnessOptions
            )
            // False means the permission dialog was launched; the outcome arrives later through
            // the activity result.
            return false
        }

        return true
    }


    /**
     * Start workout data recording with TYPE_CALORIES_EXPENDED , TYPE_HEART_RATE_BPM
     */
    fun startWorkoutRecording(context: Context) {
        // When not connected, the call silently does nothing.
        if (!checkGoogleFitStatus(context)) {
            return
        }

        //Google fit collects data from a device automatically.
        Fitness.getRecordingClient(
            context,
            GoogleSignIn.getAccountForExtension(
                context,
                fitnessOptions
            )
        ).subscribe(DataType.TYPE_CALORIES_EXPENDED)

        // Each data type needs its own subscription; the returned Tasks are not observed here.
        Fitness.getRecordingClient(
            context,
            GoogleSignIn.getAccountForExtension(
                context,
                fitnessOptions
            )
        ).subscribe(DataType.TYPE_HEART_RATE_BPM)

    }


    /**
     * Stop workout data recording with TYPE_CALORIES_EXPENDED , TYPE_HEART_RATE_BPM
     */
    fun stopWorkoutRecording(context: Context) {
        // Mirrors startWorkoutRecording: nothing happens without permissions.
        if (!checkGoogleFitStatus(context)) {
            return
        }

        Fitness.getRecordingClient(
            context,
            GoogleSignIn.getAccountForExtension(
                context,
                fitnessOptions
            )
        ).unsubscribe(DataType.TYPE_CALORIES_EXPENDED)

        Fitness.getRecordingClient(
            context,
            GoogleSignIn.getAccountForExtension(
                context,
                fitnessOptions
            )
        ).unsubscribe(DataType.TYPE_HEART_RATE_BPM)

    }

    /**
     * Disconnect google fit
     */
    fun disconnectGoogleFit(context: Context): Task<Void> = GoogleSignIn
        .getClient(
            context,
            GoogleSignInOptions.Builder()
                .addExtension(fitnessOptions)
                .build()
        )
        .revokeAccess()


    /**
     * Get daily data and emmit like X steps or X calories etc.
     */
    fun getDailyDataType(
        startDate: Calendar, context: Context, callback: (DataReadResponse) -> Unit,
        callbackException: (java.lang.Exception) -> Unit, what: DataType
    ) {

        // Neither callback is invoked when permissions are missing.
        if (!checkGoogleFitStatus(context)) {
            return
        }

        // This mutates the caller's Calendar and leaves seconds and milliseconds untouched, so
        // 14:35:20 becomes 00:00:20.
        startDate.set(Calendar.HOUR_OF_DAY, 0)
        startDate.set(Calendar.MINUTE, 0)

        // The end is always today, not the start's day. A start three days ago therefore yields
        // four daily buckets, up to today at 23:59.
        val endDate = Calendar.getInstance()

        endDate.set(Calendar.HOUR_OF_DAY, 23)
        endDate.set(Calendar.MINUTE, 59)

        val readRequest = DataReadRequest.Builder()
            .aggregate(what)
            .setTimeRange(startDate.timeInMillis, endDate.timeInMillis, TimeUnit.MILLISECONDS)
            .bucketByTime(1, TimeUnit.DAYS)
            .build()


        val account = GoogleSignIn.getAccountForExtension(context, fitnessOptions)

        // Task listeners added without an executor run on the main thread.
        Fitness.getHistoryClient(context, account)
            .readData(readRequest)
            .addOnSuccessListener {
                callback(it)
            }
            .addOnFailureListener {
                callbackException(it)
            }

    }


    /**
     * Returns null when permissions are missing, so callers must handle the absent Task.
     */
    fun getHomeData(startDate: Calendar, endDate: Calendar, context: Context): Task<DataReadResponse>? {

        if (!checkGoogleFitStatus(context)) {
            return null
        }
        val account = GoogleSignIn.getAccountForExtension(context, fitnessOptions)

        val calendar = Calendar.getInstance()

        // Clamp a future end date to the current time of day
        if(endDate.after(calendar)){
            // Only time-of-day fields are copied and the date is kept. For example, today at
            // 23:59:59 with the clock at 10:15:30 becomes today at 10:15:30.
            endDate.set(Calendar.HOUR_OF_DAY,  calendar.get(Calendar.HOUR_OF_DAY))
            endDate.set(Calendar.MINUTE,  calendar.get(Calendar.MINUTE))
            endDate.set(Calendar.SECOND,  calendar.get(Calendar.SECOND))
        }

        // Both raw and aggregate forms are requested, and each one-day bucket carries a dataset
        // per aggregated type.
        val readRequest = DataReadRequest.Builder()
            .aggregate(DataType.TYPE_DISTANCE_DELTA)
            .aggregate(DataType.AGGREGATE_DISTANCE_DELTA)
            .aggregate(DataType.TYPE_HEART_RATE_BPM)
            .aggregate(DataType.TYPE_STEP_COUNT_DELTA)
            .aggregate(DataType.AGGREGATE_STEP_COUNT_DELTA)
            .aggregate(DataType.TYPE_CALORIES_EXPENDED)
            .aggregate(DataType.AGGREGATE_CALORIES_EXPENDED)
            .aggregate(DataType.TYPE_MOVE_MINUTES)
            .aggregate(DataType.AGGREGATE_MOVE_MINUTES)
            .setTimeRange(
                startDate.timeInMillis,
                endDate.timeInMillis,
                TimeUnit.MILLISECONDS
            )
            .bucketByTime(1, TimeUnit.DAYS)
            .build()

        return Fitness.getHistoryClient(context, account)
            .readData(readRequest)
    }

    /**
     * Sync calories and heart rate data and emmit it later on
     */
    fun syncCaloriesHeartRate(startDate: Calendar, endDate: Calendar, context: Context): Task<DataReadResponse>? {

        if (!checkGoogleFitStatus(context)) {
            return null
        }

        val account = GoogleSignIn.getAccountForExtension(context, fitnessOptions)

        // Unlike getHomeData, the end date is used exactly as given.
        val readRequest = DataReadRequest.Builder()
            .aggregate(DataType.TYPE_HEART_RATE_BPM)
            .aggregate(DataType.TYPE_CALORIES_EXPENDED)
            .aggregate(DataType.AGGREGATE_CALORIES_EXPENDED)
            .setTimeRange(
                startDate.timeInMillis,
                endDate.timeInMillis,
                TimeUnit.MILLISECONDS
            )
            .bucketByTime(1, TimeUnit.DAYS)
            .build()


        return Fitness.getHistoryClient(context, account)
            .readData(readRequest)
    }


    /**
     * Formats in the default locale and time zone, so day and month names follow the device
     * language.
     */
    private fun timestampToDate(timestamp: Long): String {
        val dateFormat = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss")
        val calendar: Calendar = Calendar.getInstance()
        calendar.setTimeInMillis(timestamp)
        return dateFormat.format(calendar.time)
    }

    private fun dateToTimestamp(date: String): Long {

        // -1 serves as the sentinel for both empty and unparsable input.
        if (date.isEmpty()) {
            return -1
        }

        // The XXX pattern accepts offsets such as +02:00 or Z.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
        return try {
            dateFormat.parse(date).time
        } catch (e: ParseException) {
            -1
        }
    }

    /**
     * A null input passes through as null; 5000 m gives about 3.107 miles.
     */
    fun getMeterToMiles(value: Double?) = try {
        value?.let {
            it * 0.000621371192
        }
    } catch (e: Exception) {
        null
    }


    /**
     * Plain division by 1000: 2500 m gives 2.5 km, and null stays null.
     */
    fun getMeterToKiloMeter(value: Double?) = try {
        value?.let {
            it / 1000
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Grouping follows the default locale, so 12345 gives "12,345" in English; null gives "0".
     */
    fun getFormattedNumberValue(value: Int?) = value?.let {
        String.format("%,d", value)
    } ?: "0"


}
