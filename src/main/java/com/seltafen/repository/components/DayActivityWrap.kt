/*
 * Wraps one day's activity record with its document id and remote path. toDataObject flattens the
 * record into a map for storage, and make creates a fresh record for a given date and fitness
 * tracker under the current user.
 */
package com.seltafen.repository.components

import com.seltafen.fitness.ui.data.FitnessTracker
import com.seltafen.repository.core.DayActivityRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.DayActivity

import org.json.JSONObject

class DayActivityWrap(
    private val _id: String,
    private val _path: String,
    val dayActivity: DayActivity
) : Wrap {
    override fun getId(): String {
        return _id
    }

    override fun getRemotePath(): String {
        return _path
    }

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        // date and type are always present, even when null. The tracker and plan id fall back to
        // "". Numeric metrics are included only when they are non-null and non-zero, so steps = 0
        // is omitted rather than stored as 0.
        val daywiseData = HashMap<String, Any?>()
        with(daywiseData) {
            put("date", dayActivity.date)
            put("type", dayActivity.type)
            put("source_tracker", dayActivity.source_tracker ?: "")
            put("plan_id", dayActivity.planId ?: "")
            dayActivity.energy?.let { if (it != 0) put("energy", it) }
            dayActivity.steps?.let { if (it != 0) put("steps", it) }
            dayActivity.move_minutes?.let { if (it != 0) put("move_minutes", it) }
            dayActivity.flights?.let { if (it != 0) put("flights", it) }
            dayActivity.distance_travelled?.let { if (it != 0.0) put("distance_travelled", it) }
        }
        return daywiseData
    }

    companion object {
        fun make(activityDate: String, sourceTracker: FitnessTracker): DayActivityWrap {
            // The document id is looked up by date. The path falls back to "" when there is no
            // current user.
            val activityID = DayActivityRepository.getActivityDocumentIdByDate(activityDate)
            val activityPath =
                UserRepository.getCurrentUser()?.documentOfCollection(
                    UserWrap.SubCollections.DAYWISE,
                    activityID
                ) ?: ""

            // The new record carries only the date, the tracker's value and the user's aplan. All
            // metrics are left unset, so toDataObject omits them.
            return DayActivityWrap(
                activityID,
                activityPath,
                DayActivity(
                    date = activityDate,
                    source_tracker = sourceTracker.value,
                    planId = UserRepository.getCurrentUser()?.user?.aplan
                )
            )
        }
    }
}
