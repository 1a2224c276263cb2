package com.seltafen.repository.data

import org.json.JSONObject

/**
 * A reminder the user set, kept in preferences.
 */
data class Reminder(
    val type: ReminderType,
    val config: ReminderConfig
)

/**
 * When a reminder fires: mode is a ModeKey value; time, from and to are "HHmm"; water reminders
 * repeat count times every frequencyDuration minutes between from and to.
 */
data class ReminderConfig(
    var enabled: Boolean? = null,
    var mode: String? = null,
    var custom: Boolean? = null,
    var time: String? = null,
    var from: String? = null,
    var to: String? = null,
    var dayOfWeek: String? = null,
    var dayOfMonth: Int? = null,
    var count: Int? = null,
    var frequencyDuration: Int? = null
)

/**
 * The JSON form kept in preferences; null values are left out.
 */
fun ReminderConfig.toJson(): String = JSONObject().apply {
    putOpt("enabled", enabled)
    putOpt("mode", mode)
    putOpt("custom", custom)
    putOpt("time", time)
    putOpt("from", from)
    putOpt("to", to)
    putOpt("dayOfWeek", dayOfWeek)
    putOpt("dayOfMonth", dayOfMonth)
    putOpt("count", count)
    putOpt("frequencyDuration", frequencyDuration)
}.toString()

fun reminderConfigFromJson(json: JSONObject): ReminderConfig = ReminderConfig(
    if (json.has("enabled")) json.getBoolean("enabled") else null,
    json.optString("mode").takeIf { json.has("mode") },
    if (json.has("custom")) json.getBoolean("custom") else null,
    json.optString("time").takeIf { json.has("time") },
    json.optString("from").takeIf { json.has("from") },
    json.optString("to").takeIf { json.has("to") },
    json.optString("dayOfWeek").takeIf { json.has("dayOfWeek") },
    if (json.has("dayOfMonth")) json.getInt("dayOfMonth") else null,
    if (json.has("count")) json.getInt("count") else null,
    if (json.has("frequencyDuration")) json.getInt("frequencyDuration") else null
)

/**
 * What a reminder is about: one of the predefined kinds, or a custom one with its own name.
 */
sealed class ReminderType(val typeId: String) {
    object Workout : ReminderType("workout")
    object Nutrition : ReminderType("nutrition")
    object CheckIn : ReminderType("checkin")
    object Measurement : ReminderType("measurement")
    object Water : ReminderType("water")
    data class CustomReminder(val name: String, val id: String) : ReminderType("custom:$id")

    companion object {
        /**
         * The predefined kinds in display order.
         */
        fun values(): List<ReminderType> = listOf(Workout, Nutrition, CheckIn, Measurement, Water)

        fun toJSONObject(type: ReminderType): JSONObject = JSONObject().apply {
            put("typeId", type.typeId)
            if (type is CustomReminder) {
                put("name", type.name)
                put("id", type.id)
            }
        }

        /**
         * An unknown id is read as a custom reminder.
         */
        fun fromJSONObject(json: JSONObject): ReminderType {
            val typeId = json.optString("typeId")
            return values().find { it.typeId == typeId }
                ?: CustomReminder(json.optString("name"), json.optString("id"))
        }
    }
}
