/*
 * Stores the app's user settings, flags and small cached records in one SharedPreferences instance
 * and exposes each one as a Kotlin property or helper method. Getters read the stored value
 * directly, with a default. Every write goes through edit() and then apply(), so the new value can
 * be read back at once, while the disk write happens in the background. Nullable Boolean
 * properties use contains() to tell "never stored" apart from a stored false. Reminders are kept
 * as one JSON string, alarm keys as a string set, and interstitial rules as "count:time" strings
 * under caller-supplied keys.
 */
package com.seltafen.repository.prefs

import android.content.SharedPreferences
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.data.Reminder
import com.seltafen.repository.data.ReminderType
import com.seltafen.repository.data.reminderConfigFromJson
import com.seltafen.repository.data.toJson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AppPreference(private val sharedPreferences: SharedPreferences) {

    private val workoutAutoScrollKey = "autoScroll"

    private val userIdKey = "user_uuid"

    private val chatUserUnreadCount = "userUnreadCount"

    private val checkInCard = "home_check_in_data"

    /**
     * Returns null when no id has been stored. SharedPreferences treats putString with null as
     * removing the key, so assigning null clears it.
     */
    var userId: String?
        get() = sharedPreferences.getString(userIdKey, null)
        set(value) {
            sharedPreferences.edit().putString(userIdKey, value).apply()
        }

    /**
     * Returns null only while the key is absent. Assigning null stores false, so later reads
     * return false, not null. videoMute, logRepWeight, ttsEnabled and exerciseDing follow the same
     * pattern.
     */
    var autoScrollEnabled: Boolean?
        get() = if (sharedPreferences.contains(workoutAutoScrollKey)) sharedPreferences.getBoolean(
            workoutAutoScrollKey,
            true
        ) else null
        set(value) {
            sharedPreferences.edit().putBoolean(workoutAutoScrollKey, value ?: false)
                .apply()
        }

    var videoMute: Boolean?
        get() = if (sharedPreferences.contains(workoutVideoMuteKey)) sharedPreferences.getBoolean(
            workoutVideoMuteKey,
            false
        ) else null
        set(value) {
            sharedPreferences.edit().putBoolean(workoutVideoMuteKey, value ?: false)
                .apply()
        }

    /**
     * Reads as true until a value has been written, with no separate "unset" state.
     */
    var bgMusic: Boolean
        get() = sharedPreferences.getBoolean(workoutBGMusicKey, true)
        set(value) {
            sharedPreferences.edit().putBoolean(workoutBGMusicKey, value).apply()
        }

    var showVideo: Boolean
        get() = sharedPreferences.getBoolean(workoutShowVideoKey, true)
        set(value) {
            sharedPreferences.edit().putBoolean(workoutShowVideoKey, value).apply()
        }

    var logRepWeight: Boolean?
        get() = if (sharedPreferences.contains(workoutLogRepWeightKey)) sharedPreferences.getBoolean(
            workoutLogRepWeightKey,
            true
        ) else null
        set(value) {
            sharedPreferences.edit().putBoolean(workoutLogRepWeightKey, value ?: false)
                .apply()
        }


    /**
     * Reads as -1 while nothing has been stored, which keeps "unknown" apart from a real count of
     * zero.
     */
    var userUnReadCount: Long
        get() = sharedPreferences.getLong(chatUserUnreadCount, -1L)
        set(value) = sharedPreferences.edit().putLong(chatUserUnreadCount, value).apply()


    /**
     * Reads as -1 until a value has been recorded.
     */
    var lastShownCheckInCard: Long
        get() = sharedPreferences.getLong(checkInCard, -1)
        set(value) = sharedPreferences.edit().putLong(checkInCard, value).apply()

    var ttsEnabled: Boolean?
        get() = if (sharedPreferences.contains(ttsEnabledKey)) sharedPreferences.getBoolean(
            ttsEnabledKey,
            false
        ) else null
        set(value) {
            sharedPreferences.edit().putBoolean(ttsEnabledKey, value ?: false)
                .apply()
        }

    var exerciseDing: Boolean?
        get() = if (sharedPreferences.contains(exerciseDingKey)) sharedPreferences.getBoolean(
            exerciseDingKey,
            false
        ) else null
        set(value) {
            sharedPreferences.edit().putBoolean(exerciseDingKey, value ?: false)
                .apply()
        }

    /**
     * A missing key reads as an empty string, so callers never see null.
     */
    var exclusiveLoginToken: String
        get() = sharedPreferences.getString("exclusiveLoginToken","").orEmpty()
        set(value) = sharedPreferences.edit().putString("exclusiveLoginToken",value).apply()



    var camera_permission_asked : Boolean
        get() = sharedPreferences.getBoolean(camera_permission,false)
        set(value) = sharedPreferences.edit().putBoolean(camera_permission,value).apply()

    var mic_permission_asked : Boolean
        get() = sharedPreferences.getBoolean(mic_permission,false)
        set(value) = sharedPreferences.edit().putBoolean(mic_permission,value).apply()

    var isAudioRecordingPermissionAsked: Boolean
        get() = sharedPreferences.getBoolean(audioRecordingPermission, false)
        set(value) {
            sharedPreferences.edit().putBoolean(audioRecordingPermission, value).apply()
        }

    var isWriteExternalStoragePermissionAsked: Boolean
        get() = sharedPreferences.getBoolean(writeExternalStoragePermission, false)
        set(value) {
            sharedPreferences.edit().putBoolean(writeExternalStoragePermission, value).apply()
        }

    //Below variables to be used when user login with facebook as common app.
    var trainerId: String
        get() {
            // Any blank stored id falls back to "demo_trainer". For example, both a missing key
            // and "   " give "demo_trainer".
            val trainerId = sharedPreferences.getString("user_cid_for_common_app", "")
            if (trainerId == null || trainerId.trim().length == 0)
                return "demo_trainer"
            else
                return trainerId;
        }
        set(value) = sharedPreferences.edit().putString("user_cid_for_common_app", value).apply()
    // The company (trainer) id, read where analytics tags are built once.
    val companyIdLazy: String get() = trainerId
    // Trainer id of this build; "fb" marks the common app
    val isCommonApp: Boolean
        get() = "demo_trainer" == "fb"
    /**
     * The chain of ?. calls yields null when the trainer or its features are absent, and null ==
     * true is false. So outside isCommonApp, the result is true only when google_fit is exactly
     * true.
     */
    val isGoogleFitEnabled: Boolean
        get() {
            return if (isCommonApp) true else TrainerRepository.trainer?.trainer?.features?.google_fit == true
        }
    val isFitbitEnabled: Boolean
        get() {
            return true
        }


    /**
     * An empty string means no sync time has been stored.
     */
    var last_tracker_sync_time: String
        get() = sharedPreferences.getString(tracker_sync_time, "").orEmpty()
        set(value) = sharedPreferences.edit().putString(tracker_sync_time, value).apply()

    var isTrainerOwner : Boolean
        get() = sharedPreferences.getBoolean("trainer_owner",false)
        set(value) = sharedPreferences.edit().putBoolean("trainer_owner",value).apply()


    var selectedGroupChat: String
        get() = sharedPreferences.getString(selectedGroupChatKey, "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString(selectedGroupChatKey, value).apply()
        }

    var isSchedulePickerShown: Boolean
        get() = sharedPreferences.getBoolean("isSchedulePickerShown", false)
        set(value) {
            sharedPreferences.edit().putBoolean("isSchedulePickerShown", value).apply()
        }

    /**
     * Starts at 0 when nothing has been stored. Callers update it by reading, changing and
     * assigning the value.
     */
    var woWearableDialogCounter: Int
        get() = sharedPreferences.getInt("WorkoutWearableDialogCounter", 0)
        set(value) {
            sharedPreferences.edit().putInt("WorkoutWearableDialogCounter", value).apply()
        }

    var workoutLogInputKeyboard: Boolean
        get() = sharedPreferences.getBoolean(workoutLogInputPrefsKey, false)
        set(value) {
            sharedPreferences.edit().putBoolean(workoutLogInputPrefsKey, value).apply()
        }

    /**
     * Gives callers the same underlying instance, so writes made through it share keys with these
     * properties.
     */
    val sharedPrefs: SharedPreferences get() {
        return sharedPreferences
    }

    fun getTermsAndConditions(): String{
        return sharedPreferences.getString("terms_and_condition","").orEmpty()
    }

    fun getPrivacyPolicy(): String{
        return sharedPreferences.getString("privacy_policy","").orEmpty()
    }

    var reminderAlarmKeys: MutableSet<String>
        get() = (sharedPreferences.getStringSet(alarmKeysKey, null) ?: mutableSetOf<String>())
        set(value) {
            sharedPreferences.edit().putStringSet(alarmKeysKey, value).apply()
        }
    fun saveAlarmKey(key: String) {
        // Copy: the set returned by SharedPreferences must not be modified in place
        val array = reminderAlarmKeys.toMutableSet()
        array.add(key)
        reminderAlarmKeys = array
    }

    var savedReminders: List<Reminder>
        get() {
            // A missing key and an empty stored string both give an empty list before any parsing
            // starts.
            val json = sharedPreferences.getString(savedRemindersKey, null).orEmpty()
            if (json.isEmpty()) return emptyList()
            // One JSONException anywhere, such as a missing "meta" or "config" object, discards
            // the whole list, not just the entry that failed.
            return try {
                val root = JSONObject(json)
                val reminders = root.getJSONArray("reminders")
                val arrayList = arrayListOf<Reminder>()
                for (i in 0 until reminders.length()) {
                    val obj = reminders.getJSONObject(i)
                    val type = ReminderType.fromJSONObject(obj.getJSONObject("meta"))
                    val config = reminderConfigFromJson(obj.getJSONObject("config"))
                    arrayList.add(Reminder(type, config))
                }
                arrayList
            } catch (err: JSONException) {
                emptyList()
            }
        }
        set(value) {
            // Writes {"reminders":[{"meta":…,"config":…},…]}, the same shape the getter reads
            // back. An empty list stores an empty "reminders" array rather than removing the key.
            val root = JSONObject()
            val array = JSONArray()
            value.forEach {
                val obj = JSONObject()
                obj.put("meta", ReminderType.toJSONObject(it.type))
                // The value returned by toJson() is wrapped in a JSONObject so that "config" nests
                // as an object, which the getter's getJSONObject("config") requires.
                obj.put("config", JSONObject(it.config.toJson()))
                array.put(obj)
            }
            root.put("reminders", array)
            sharedPreferences.edit().putString(savedRemindersKey, root.toString()).apply()
        }

    fun saveInterstitialRules(id: String, times: Int, lastShown: Long) {
        // The id is used directly as the preference key. For example, id "x" with 3 shows last at
        // 1700 stores "3:1700" under "x".
        sharedPreferences.edit().putString(id, "$times:$lastShown").apply()
    }

    /**
     * The result goes to the callback instead of being returned. When the key has never been
     * saved, the callback gets (-1, -1).
     */
    fun getInterstitialRules(id: String, block: (counter: Int, time: Long) -> Unit) {
        if (!sharedPreferences.contains(id)) {
            block(-1, -1);
        } else {
            // split(":") on "3:1700" gives ["3", "1700"].
            val values: List<String>? =
                sharedPreferences.getString(id, "-1:-1")?.split(":")
            // Each part falls back to -1 on its own. For example, "3:abc" gives counter 3 and time
            // -1.
            val counter = values?.getOrNull(0)?.toIntOrNull() ?: -1
            val time = values?.getOrNull(1)?.toLongOrNull() ?: -1L
            block(counter, time)
        }
    }
}
