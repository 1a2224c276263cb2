/*
 * Reads typed settings out of a nested config map whose outer keys name sections and whose inner
 * maps hold raw values. Every getter reads appConfig again on each access, so assigning a new map
 * to the var changes later results at once. Numbers must arrive as Double and are truncated to
 * Int. A missing section, a missing key or a wrongly typed value falls back to a default or to
 * null.
 */
package com.seltafen.repository.components

import com.seltafen.repository.data.config.AppConfigVideo
import com.seltafen.repository.data.config.FitnessTrackerConfig
import com.seltafen.repository.data.config.GradientColor
import com.seltafen.repository.data.config.ProgressConfig
import com.seltafen.repository.data.config.StatsComplianceMarkConfig

import java.util.HashMap

import kotlin.NotImplementedError

import org.json.JSONObject

class AppConfigWrap(
    private val _id: String,
    private val _path: String,
    var appConfig: HashMap<String, HashMap<String, Any>>
) : ConfigWrap() {
    override fun getId() = _id
    override fun getRemotePath() = _path

    override fun toJSON(): JSONObject {
        throw NotImplementedError()
    }

    override fun toHashMap(): HashMap<String, Any> {
        throw NotImplementedError()
    }

    override fun toDataObject(): Any {
        return appConfig
    }

    /**
     * Each field defaults to 0. An end_buffer of 2.9 becomes 2, since toInt truncates. A value
     * stored as an Int fails the as? Double cast and also yields 0.
     */
    val videoInfo: AppConfigVideo
        get() {
            val endBuffer = (appConfig["video"]?.get("end_buffer") as? Double ?: 0.0).toInt()
            val joinThreshold =
                (appConfig["video"]?.get("join_threshold") as? Double ?: 0.0).toInt()
            val listenerThreshold =
                (appConfig["video"]?.get("listener_threshold") as? Double ?: 0.0).toInt()
            return AppConfigVideo(endBuffer, joinThreshold, listenerThreshold)
        }

    /**
     * Defaults to a sync_day_count of 7 and a periodic_sync_minutes of 60 when the values are
     * absent or are not Double.
     */
    val fitnessTrackerInfo: FitnessTrackerConfig
        get() {
            val syncDayCount =
                (appConfig["fitnessTracker"]?.get("sync_day_count") as? Double ?: 7.0).toInt()
            val periodicSyncMinutes =
                (appConfig["fitnessTracker"]?.get("periodic_sync_minutes") as? Double
                    ?: 60.0).toInt()
            return FitnessTrackerConfig(syncDayCount, periodicSyncMinutes)
        }

    /**
     * There are no defaults here: a missing limit stays null. ProgressConfig receives
     * measurementCardLimit first and exerciseCardLimit second.
     */
    val progressInfo: ProgressConfig
        get() {
            val exerciseCardLimit =
                (appConfig["progression"]?.get("exercise_card_limit") as? Double)?.toInt()
            val measurementCardLimit =
                (appConfig["progression"]?.get("measurement_card_limit") as? Double)?.toInt()
            return ProgressConfig(measurementCardLimit, exerciseCardLimit)
        }

    /**
     * Expects complianceMark[complianceType] to be a list of maps. Entries that are not maps, or
     * that lack a Double below, are skipped. A missing color or label becomes an empty string.
     */
    fun getStatsComplianceMarkInfo(complianceType: String): List<StatsComplianceMarkConfig> {
        val config = arrayListOf<StatsComplianceMarkConfig>()
        try {
            val mark = appConfig["complianceMark"]?.get(complianceType)
            if (mark is List<*>) {
                mark.forEach {
                    // return@forEach skips only the current element and moves on to the next one.
                    val map = it as? Map<*, *> ?: return@forEach
                    val below = map["below"]
                    if (below is Double) {
                        val complianceBelow =
                            (map["below"] as? Double)?.toInt() ?: 0
                        val complianceColor =
                            map["color"] as? String ?: ""
                        val complianceLabel =
                            map["label"] as? String ?: ""
                        config.add(
                            StatsComplianceMarkConfig(
                                complianceBelow,
                                complianceColor,
                                complianceLabel
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {

        }
        // If an exception is thrown partway through, the list still holds the marks added before
        // it.
        return config
    }

    /**
     * Each color getter returns null when the colors section or its key is missing, or when the
     * value is not a String.
     */
    val bestValueColor: String?
        get() = appConfig["colors"]?.get("best_value") as? String
    val homeTintColor: String?
        get() = appConfig["colors"]?.get("pp_home_tint") as? String
    val bgAccent: String?
        get() = appConfig["colors"]?.get("bg_accent") as? String
    val affirmAccent: String?
        get() = appConfig["colors"]?.get("affirm_accent") as? String
    val pillBtnAccent: String?
        get() = appConfig["colors"]?.get("pill_btn_accent") as? String
    val strikeThroughColor: String?
        get() = appConfig["colors"]?.get("strike_through") as? String
    val healthKitColor: String?
        get() = appConfig["colors"]?.get("healthKit") as? String

    val mealColor: String?
        get() = appConfig["colors"]?.get("ml") as? String

    val workoutColor: String?
        get() = appConfig["colors"]?.get("wo") as? String

    val waterColor: String?
        get() = appConfig["colors"]?.get("water") as? String

    val measurementColor: String?
        get() = appConfig["colors"]?.get("measurement") as? String

    val accentColor: String?
        get() = appConfig["colors"]?.get("accent") as? String

    /**
     * Returns null when the key is absent or its value is not a map.
     */
    fun getGradientColor(key: String): GradientColor? {
        val gradient = appConfig["gradient"]?.get(key)
        if (gradient != null && gradient is Map<*, *>) {
            // A missing endColor or startColor passes null. A present value that is not a String
            // makes the cast throw. endColor is passed first.
            return GradientColor(gradient["endColor"] as String?, gradient["startColor"] as String?)
        }
        return null
    }
}
