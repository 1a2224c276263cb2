/*
 * Top-level string constants that name SharedPreferences keys used by AppPreference. The JvmName
 * annotation lets Java code reach them through the class AppPreferenceKt.
 */
@file:JvmName("AppPreferenceKt")

package com.seltafen.repository.prefs

const val tracker_sync_time = "tracker_sync_time"

const val workoutVideoMuteKey = "videoMute"

const val workoutBGMusicKey = "bgMusic"

const val workoutShowVideoKey = "showVideo"

const val workoutLogRepWeightKey = "logRepWeight"

const val savedRemindersKey = "savedReminders"

const val alarmKeysKey = "reminderKeys"

const val ttsEnabledKey = "ttsEnabledKey"

const val exerciseDingKey = "exerciseDingKey"

const val mic_permission= "mic_permission"

const val camera_permission="camera_permission"

/**
 * This string equals the literal key AppPreference uses for exclusiveLoginToken, so both refer to
 * the same stored entry.
 */
const val exclusiveLoginToken ="exclusiveLoginToken"

const val selectedGroupChatKey = "selectedGroupChat"

const val audioRecordingPermission = "audioRecording"

const val writeExternalStoragePermission = "writeStorage"

const val workoutLogInputPrefsKey = "workoutLoggingInputPrefsKey"
