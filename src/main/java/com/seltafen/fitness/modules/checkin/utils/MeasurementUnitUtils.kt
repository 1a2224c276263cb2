/*
 * Builds the measurement lists shown around check-ins by merging the current user's own
 * measurement settings with the trainer's check-in configuration and any per-user overrides.
 * checkInMeasurementsArray produces the trainer-side list, and getMeasurementsUnion merges that
 * list into the user's entries. The public builders turn the union into MeasurementModel or
 * MeasurementWrap items, converting values with toRequiredUnit and taking unit types from the
 * measurements tag set. The object keeps a priority-ordered map of the user's measurements in
 * sortedMap, built when the object is first initialised from whichever user is current then.
 * updateSortedMap must be called to refresh it later.
 */
package com.seltafen.fitness.modules.checkin.utils

import com.seltafen.fitness.modules.checkin.models.MeasurementModel
import com.seltafen.fitness.ui.extension.toRequiredUnit
import com.seltafen.repository.components.MeasurementWrap
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.Measurements
import com.seltafen.repository.data.User
import com.seltafen.repository.toberemoved.TAGS
import com.seltafen.repository.util.UnitUtils
import org.koin.core.KoinComponent

object MeasurementUnitUtils : KoinComponent {

    private var userData: User? = null
    /**
     * Stays null until a user with measurements existed at init or updateSortedMap ran. While
     * null, the two MeasurementModel builders return empty lists.
     */
    private var sortedMap: HashMap<String, Measurements>? = null

    /**
     * Runs once, on first access of the object, so a user who logs in later is not picked up here.
     */
    init {
        userData = UserRepository.currentUser?.user
        userData?.measurements?.let { sortedMap = sortByValues(it) }
    }

    /**
     * Builds models for the tracked measurements, converting the given values to their required units.
     */
    fun getMeasurablesFromObject(measurement: HashMap<String, Double>?): List<MeasurementModel> {
        val tags = TagsRepository.getTagWrap(TAGS.MEASUREMENTS.value)
        val measurementsWrap = mutableListOf<MeasurementModel>()
        // A null reading map yields an empty list whatever the configuration.
        if (measurement == null)
            return measurementsWrap
        sortedMap?.let {
            for (i in getMeasurementsUnion(true)) {
                val key = i.key ?: continue
                // A tracked key with no reading still gets a model, with a null converted value.
                measurementsWrap.add(
                    MeasurementModel(
                        tags?.valueOf(i.key!!),
                        measurement[key]?.toRequiredUnit(
                            UnitUtils.getUnitTypeFromUnitString(
                                tags?.unitTypeOf(
                                    i.key!!
                                )
                            )
                        ),
                        UnitUtils.getUnitTypeFromUnitString(tags?.unitTypeOf(i.key!!)),
                        key
                    )
                )
            }
        }
        return measurementsWrap
    }

    /**
     * Builds models for every measurement tag, ordered by the priority of the tracked measurements.
     */
    fun getMeasurementForCheckinList(measurement: HashMap<String, Double>?): List<MeasurementModel> {
        val tags = TagsRepository.getTagWrap(TAGS.MEASUREMENTS.value)
        val measurementsWrap = mutableListOf<MeasurementModel>()
        val tempArr = HashMap<String?, Long?>()
        if (measurement == null) return measurementsWrap
        sortedMap?.let {
            // One model per tag key, including keys nobody tracks, with the tag's valueOf result
            // as value and the converted reading as unit.
            tags?.hashMap?.keys?.forEach { key ->
                measurementsWrap.add(
                    MeasurementModel(
                        value = tags.valueOf(key),
                        key = key,
                        unit = measurement[key]?.toRequiredUnit(
                            UnitUtils.getUnitTypeFromUnitString(
                                tags.unitTypeOf(key)
                            )
                        ),
                        unitType = UnitUtils.getUnitTypeFromUnitString(tags.unitTypeOf(key))
                    )
                )
            }

            // Priorities come from the full union, but only tracking entries get one, so every
            // other key maps to null.
            for (i in getMeasurementsUnion(false)) {
                if (i.tracking == true) {
                    tempArr[i.key] = i.priority
                }
            }
            if (measurementsWrap.size > 1) {
                // sortBy is stable and puts null priorities before any number. For example,
                // tempArr {chest: 2, waist: 1} with an untracked hip gives hip, waist, chest.
                measurementsWrap.sortBy { tempArr[it.key] }
            }
        }
        return measurementsWrap
    }

    fun getMeasurableWrapFromObject(measurement: HashMap<String, Double>?): List<MeasurementWrap> {
        val tags = TagsRepository.getTagWrap(TAGS.MEASUREMENTS.value)
        val measurementsWrap = mutableListOf<MeasurementWrap>()
        // Uses the wider union: all user entries, plus trainer entries that are user-enabled or
        // tracked.
        for (i in getMeasurementsUnion(false)) {
            val key = i.key ?: ""
            // A missing map or missing key becomes 0.0 rather than skipping the entry.
            val value = if (measurement == null || measurement[key] == null) {
                0.0
            } else measurement[key]?.toRequiredUnit(
                UnitUtils.getUnitTypeFromUnitString(
                    tags?.unitTypeOf(key)
                )
            )

            measurementsWrap.add(MeasurementWrap(key, value!!, tags, sortedMap?.get(key)?.priority, i))
        }
        // Values whose keys are not part of the configured measurements
        val keyMeasurements = measurement?.filter { entry ->
            val keys = measurementsWrap.map { it.key }
            !keys.contains(entry.key)
        }?.keys
        // Extra keys are appended after the configured ones, with a null Measurements and their
        // priority looked up in sortedMap, if any.
        keyMeasurements?.forEach { key ->
            measurementsWrap.add(
                MeasurementWrap(key, measurement?.get(key)?.let {
                    it.toRequiredUnit(
                        UnitUtils.getUnitTypeFromUnitString(tags?.unitTypeOf(key))
                    )
                } ?: 0.0, tags, sortedMap?.get(key)?.priority, null)
            )
        }
        return measurementsWrap
    }

    /**
     * Merges user measurements with the trainer list, then sorts by Measurements' own ordering.
     * With onlyTracking, a user entry is kept if it tracks or the trainer side marks it mandatory
     * or tracked.
     */
    fun getMeasurementsUnion(onlyTracking: Boolean): List<Measurements> {
        val expertConfigMeasures = arrayListOf<Measurements>()
        UserRepository.currentUser?.user?.measurements?.forEach{
            if (!onlyTracking || it.value.tracking == true || isMandatoryOrTrackingMeasurement(it.key) ) {
                val m = it.value
                // Writes the key onto the user's own Measurements object, not a copy.
                m.key = it.key
                expertConfigMeasures.add(m)
            }
        }
        val trainerMeasures = checkInMeasurementsArray()
        trainerMeasures.forEach {
            // Tracking-only mode takes tracked trainer entries only; otherwise user-enabled ones
            // are taken too.
            if ((onlyTracking && it.tracking == true) || (!onlyTracking && (it.userEnabled == true || it.tracking == true))) {
                val exists = expertConfigMeasures.find { e -> e.key == it.key }
                if (exists == null) {
                    // Copied so the trainer list's entry is not altered when tracking is
                    // normalised to true or false.
                    val n = it.copy()
                    n.apply { tracking = tracking == true || it.tracking == true }
                    expertConfigMeasures.add(n)
                } else {
                    exists.also { t ->
                        t.value = it.value
                        t.optional = it.optional
                        t.userEnabled = it.userEnabled
                        t.unit = it.unit
                        t.tracking = exists.tracking == true || it.tracking == true
                    }
                }
            }
        }
        expertConfigMeasures.sort()
        return expertConfigMeasures
    }

    fun isMandatoryOrTrackingMeasurement(key: String): Boolean {
        val trainerMeasures = checkInMeasurementsArray()
        return if (key.isNotEmpty()) {
            val exists = trainerMeasures.find { t -> t?.key == key }
            // Optional must be explicitly false to count as mandatory; a null optional does not.
            // An empty key or no trainer match gives false.
            exists?.optional == false || exists?.tracking == true
        } else false
    }

    /**
     * Trainer check-in measurements merged with the user's overrides; falls back to whichever of the two exists.
     */
    fun checkInMeasurementsArray(): List<Measurements> {
        val trainerMeasures = arrayListOf<Measurements>()
        val overrides =
            UserRepository.currentUser?.user?.overrides?.checkin_config?.measurements
        var done = false
        // Three cases: overrides plus trainer config are merged, overrides alone are used, or the
        // trainer config alone is used.
        if (overrides != null) {
            TrainerRepository.trainer?.trainer?.checkInConfig?.measurements?.let { tMeasurements ->
                tMeasurements.forEach {
                    val m = it.value.copy()
                    m.key = it.key
                    trainerMeasures.add(m)
                }
                overrides.forEach {
                    // The override replaces tracking, optional and userEnabled, nulls included;
                    // other fields keep the trainer's values.
                    val exists = trainerMeasures.find { e -> e?.key == it.key }
                    if (exists == null) {
                        val m = it.value.copy()
                        m.key = it.key
                        trainerMeasures.add(m)
                    } else {
                        exists.also { t ->
                            t.tracking = it.value.tracking
                            t.optional = it.value.optional
                            t.userEnabled = it.value.userEnabled
                        }
                    }
                }
                done = true
            }
            // No trainer config: the override objects themselves are returned, with keys written
            // into them.
            if (!done) {
                overrides.forEach {
                    it.value.key = it.key
                    trainerMeasures.add(it.value)
                }
                done = true
            }
        }

        // No overrides: the trainer's objects are returned directly. If neither exists, the list
        // is empty.
        if (!done) {
            TrainerRepository.trainer?.trainer?.checkInConfig?.measurements?.let {
                it.forEach { t ->
                    t.value.key = t.key
                    trainerMeasures.add(t.value)
                }
            }
        }

        return trainerMeasures
    }

    fun getMeasurable(): List<MeasurementModel> {
        val tags = TagsRepository.getTagWrap(TAGS.MEASUREMENTS.value)
        val measurementsWrap = mutableListOf<MeasurementModel>()
        for (i in getMeasurementsUnion(true)) {
            val key = i.key ?: continue
            // Checked on the merged entry, because a user entry kept only for the trainer's
            // mandatory flag can still have tracking false.
            if (i.tracking == true || i.optional == false) measurementsWrap.add(
                MeasurementModel(
                    value = tags?.valueOf(key),
                    unit = null,
                    unitType = UnitUtils.getUnitTypeFromUnitString(tags?.unitTypeOf(key)),
                    key = key,
                    target = i.target,
                    optional = i.optional
                )
            )
        }
        return measurementsWrap
    }

    private fun sortByValues(map: HashMap<String, Measurements>): HashMap<String, Measurements> {
        val list = map.entries.toMutableList()
        // A null priority sorts ahead of numbered ones. Priorities 3 and 1 come out as 1, then 3.
        if (list.size > 1) list.sortBy { it.value.priority }
        // A non-null override map replaces the trainer map entirely here; the two are not merged.
        val measurementsArray =
            UserRepository.currentUser?.user?.overrides?.checkin_config?.measurements
                ?: TrainerRepository.trainer?.trainer?.checkInConfig?.measurements
        val result = LinkedHashMap<String, Measurements>()

        list.forEach {
            result[it.key] = it.value
            if (measurementsArray != null) {
                // Mutates the same Measurements objects held in the user's map. Optional is always
                // overwritten, even with null for an absent key, while tracking is only ever
                // raised to true.
                result[it.key]?.optional = measurementsArray[it.key]?.optional
                if (measurementsArray[it.key]?.tracking == true)
                    result[it.key]?.tracking = true
            }
        }
        return result
    }

    /**
     * Call after the user's measurements change. A user without measurements leaves the previous
     * map in place.
     */
    fun updateSortedMap(user: User) {
        user.measurements?.let {
            sortedMap = sortByValues(it)
        }
    }
}
