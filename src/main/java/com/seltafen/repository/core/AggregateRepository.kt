/*
 * Gives typed, observable views of the aggregate and target documents stored under the active plan
 * in Firestore. Each observe call turns a document id into a path via activeAggregateOf and hands
 * it to get. Snapshots then arrive in onDocumentSnapshot, which picks a builder by document id.
 * The builder turns the raw field map into typed objects and posts a Resource into the
 * docsLiveData entry for that path. Writes pass through update, which first requires the current
 * user to have an active plan, and updateExerciseBookmark builds such a write from the exercise
 * aggregate already loaded.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.ActivityAggregateWrap
import com.seltafen.repository.components.ActivityTargetWrap
import com.seltafen.repository.components.BaseAggregateWrap
import com.seltafen.repository.components.CheckInAggregateWrap
import com.seltafen.repository.components.ExerciseAggregateWrap
import com.seltafen.repository.components.MeasurementAggregateWrap
import com.seltafen.repository.components.NutritionAggregateWrap
import com.seltafen.repository.components.NutritionTargetWrap
import com.seltafen.repository.components.ODWorkoutAggregateWrap
import com.seltafen.repository.components.PlanWrap
import com.seltafen.repository.components.ReminderAggregateWrap
import com.seltafen.repository.components.WaterAggregateWrap
import com.seltafen.repository.components.WaterTargetWrap
import com.seltafen.repository.components.WorkoutAggregateWrap
import com.seltafen.repository.components.WorkoutTargetWrap
import com.seltafen.repository.data.AGGREGATES
import com.seltafen.repository.data.AGGREGATES_TARGET
import com.seltafen.repository.data.CheckInAggregates
import com.seltafen.repository.data.DayActivity
import com.seltafen.repository.data.DayActivityTarget
import com.seltafen.repository.data.ExerciseMaxType
import com.seltafen.repository.data.Macros
import com.seltafen.repository.data.NutritionTarget
import com.seltafen.repository.data.ODWorkoutAggregate
import com.seltafen.repository.data.WaterAggregate
import com.seltafen.repository.data.WaterTarget
import com.seltafen.repository.data.WorkoutProgress
import com.seltafen.repository.data.WorkoutTarget
import com.seltafen.repository.data.WorkoutTargetInfo
import com.google.firebase.firestore.DocumentSnapshot
import com.google.gson.Gson

/**
 * Because this is a singleton, every caller of these observe methods shares the one docsLiveData
 * cache keyed by path.
 */
object AggregateRepository : BaseFireStoreRepository<BaseAggregateWrap>() {

    /**
     * With no active plan this yields an empty string instead of a document path, which get
     * answers with an error, as update does.
     */
    fun activeAggregateOf(aggregateDocId: String): String = PlanRepository.activePlan?.documentOfCollection(
        PlanWrap.SubCollections.AGGREGATE,
        aggregateDocId
    ) ?: ""

    /**
     * Each observe method works out its path once, at call time, so a LiveData obtained earlier
     * stays bound to the plan that was active then.
     */
    fun observeCheckIns() = get(activeAggregateOf(AGGREGATES.CHECK_INS.value))
    fun observeMeasurements() = get(activeAggregateOf(AGGREGATES.MEASUREMENTS.value))
    fun observeWater() = get(activeAggregateOf(AGGREGATES.WATER.value))
    fun observeNutrition() = get(activeAggregateOf(AGGREGATES.NUTRITION.value))
    fun observeWorkout() = get(activeAggregateOf(AGGREGATES.WORKOUT.value))
    fun observeODWorkout() = get(activeAggregateOf(AGGREGATES.OD_WORKOUT.value))
    fun observeActivity() = get(activeAggregateOf(AGGREGATES.ACTIVITY.value))
    fun observeExercise() = get(activeAggregateOf(AGGREGATES.EXERCISE.value))
    fun observeReminders() = get(activeAggregateOf(AGGREGATES.REMINDERS.value))
    /**
     * Target documents sit in the same aggregate subcollection but take their ids from
     * AGGREGATES_TARGET, and onDocumentSnapshot tells documents apart only by id, so an id shared
     * with AGGREGATES would always take the earlier branch there.
     */
    fun observeWorkoutTargets() = get(activeAggregateOf(AGGREGATES_TARGET.WORKOUT.value))
    fun observeNutritionTargets() = get(activeAggregateOf(AGGREGATES_TARGET.NUTRITION.value))
    fun observeWaterTargets() = get(activeAggregateOf(AGGREGATES_TARGET.WATER.value))
    fun observeActivityTargets() = get(activeAggregateOf(AGGREGATES_TARGET.ACTIVITY.value))

    /**
     * The error LiveData is new and kept in no cache, so it never changes; once a plan becomes
     * active the caller must call the observe method again to get a live stream.
     */
    override fun get(remotePath: String): LiveData<Resource<BaseAggregateWrap>> =
        if (remotePath.isEmpty()) MutableLiveData(Resource(Exception("No active plan"))) else super.get(remotePath)

    override fun list(remotePath: String): LiveData<Resource<List<BaseAggregateWrap>>> {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    /**
     * The branch is picked by the snapshot's own id, not by remotePath. A null snapshot gives a
     * null id and matches no branch, as does any unlisted id, so nothing is posted. Writes go
     * through docsLiveData[remotePath]?, so a result for a path with no registered LiveData is
     * dropped. Assigning value calls LiveData.setValue, which must run on the main thread.
     */
    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        val id = snapshot?.id
        when (id) {
            AGGREGATES.CHECK_INS.value -> {
                // The !! cannot throw here, because an id matched only if the snapshot was
                // non-null; toObject returning null for a document without data posts an error
                // instead.
                snapshot!!.toObject(CheckInAggregates::class.java)?.let {
                    docsLiveData[remotePath]?.value = Resource(CheckInAggregateWrap(snapshot.id, remotePath, it))
                } ?: run {
                    docsLiveData[remotePath]?.value = Resource(Exception("CheckIn Aggregate NULL"))
                }
            }
            AGGREGATES.MEASUREMENTS.value -> {
                // The as? checks only that the data is a HashMap; the nested value types are
                // erased at runtime, so a field of another shape shows up only where the values
                // are later read.
                snapshot!!.data?.let {
                    (it as? HashMap<String, HashMap<String, Any>>)?.let { hashmap ->
                        docsLiveData[remotePath]?.value =
                            Resource(
                                MeasurementAggregateWrap(
                                    snapshot.id,
                                    remotePath,
                                    hashmap
                                )
                            )
                    }
                } ?: run {
                    docsLiveData[remotePath]?.value = Resource(Exception("Measurement Aggregate NULL"))
                }
            }
            AGGREGATES.NUTRITION.value -> {
                // Unlike the check-in and measurement branches, these builders never post an
                // error: missing data gives a wrap with an empty map.
                docsLiveData[remotePath]?.value = makeNutritionAggregateWrap(remotePath, snapshot)
            }
            AGGREGATES.WATER.value -> {
                docsLiveData[remotePath]?.value = makeWaterAggregateWrap(remotePath, snapshot)
            }
            AGGREGATES.WORKOUT.value -> {
                docsLiveData[remotePath]?.value = makeWorkoutAggregateWrap(remotePath, snapshot)
            }
            AGGREGATES.OD_WORKOUT.value -> {
                docsLiveData[remotePath]?.value = makeODWorkoutAggregateWrap(remotePath, snapshot)
            }
            AGGREGATES.ACTIVITY.value -> {
                docsLiveData[remotePath]?.value = makeActivityAggregateWrap(remotePath, snapshot)
            }
            AGGREGATES.EXERCISE.value -> {
                docsLiveData[remotePath]?.value = makeExerciseAggregateWrap(remotePath, snapshot)
            }
            AGGREGATES_TARGET.WORKOUT.value -> {
                docsLiveData[remotePath]?.value = makeWorkoutTargetWrap(remotePath, snapshot)
            }
            AGGREGATES_TARGET.NUTRITION.value -> {
                docsLiveData[remotePath]?.value = makeNutritionTargetWrap(remotePath, snapshot)
            }
            AGGREGATES_TARGET.WATER.value -> {
                docsLiveData[remotePath]?.value = makeWaterTargetWrap(remotePath, snapshot)
            }
            AGGREGATES_TARGET.ACTIVITY.value -> {
                docsLiveData[remotePath]?.value = makeDayActivityTargetWrap(remotePath, snapshot)
            }
            AGGREGATES.REMINDERS.value -> {
                docsLiveData[remotePath]?.value = makeRemindersWrap(remotePath, snapshot)
            }
        }
    }

    /**
     * Each top-level field is turned into a Gson JSON tree and then read back as WorkoutProgress,
     * which lets Gson map Firestore's nested maps onto the class; for example field "k" becomes
     * map["k"] with docId "k".
     */
    private fun makeWorkoutAggregateWrap(
        remotePath: String,
        snapshot: DocumentSnapshot?
    ): Resource<BaseAggregateWrap> {
        val map = HashMap<String, WorkoutProgress>()
        snapshot?.data?.let {
            for (entry in it) {
                val jsonElement = Gson().toJsonTree(it[entry.key])
                val workoutProgress = Gson().fromJson(jsonElement, WorkoutProgress::class.java)
                workoutProgress.docId = entry.key
                map[entry.key] = workoutProgress
            }
            // This return leaves the whole function from inside the inline let, so the fallback
            // below runs only when the snapshot or its data is null.
            return Resource(WorkoutAggregateWrap(remotePath, snapshot.id, map))
        }
        // The fallback wrap comes from makeWrap and is given neither the path nor the document id.
        return Resource(WorkoutAggregateWrap.makeWrap(map = map))
    }

    private fun makeODWorkoutAggregateWrap(
        remotePath: String,
        snapshot: DocumentSnapshot?
    ): Resource<BaseAggregateWrap> {
        // The data has two levels: an outer field holding a map of day entries, each of which
        // becomes an ODWorkoutAggregate. For example {"a": {"d1": {..}, "d2": {..}}} gives
        // map["a"] with two entries whose docIds are "d1" and "d2".
        val map = HashMap<String, java.util.HashMap<String, ODWorkoutAggregate>>()
        snapshot?.data?.let {
            for (entry in it) {
                // An outer field whose value is not a map throws ClassCastException here, and the
                // exception escapes onDocumentSnapshot.
                val monthlyData = it[entry.key] as Map<String, Any>
                val dayMap = HashMap<String, ODWorkoutAggregate>()
                for (dayEntry in monthlyData) {
                    val jsonElement = Gson().toJsonTree(dayEntry.value)
                    val odWorkoutAggregate =
                        Gson().fromJson(jsonElement, ODWorkoutAggregate::class.java)
                    odWorkoutAggregate.docId = dayEntry.key

                    // updateThumbnail runs on each parsed entry that has meta and is skipped when
                    // meta is null.
                    odWorkoutAggregate.meta?.updateThumbnail()
                    dayMap[dayEntry.key] = odWorkoutAggregate
                }
                map[entry.key] = dayMap
            }
            return Resource(ODWorkoutAggregateWrap(snapshot.id, remotePath, map))
        }
        return Resource(ODWorkoutAggregateWrap.makeWrap(map = map))
    }

    private fun makeNutritionAggregateWrap(
        remotePath: String,
        snapshot: DocumentSnapshot?
    ): Resource<BaseAggregateWrap> {
        // Macros entries get no docId, so the day key exists only as the map key.
        val map = HashMap<String, Macros>()
        snapshot?.data?.let {
            for (entry in it) {
                val jsonElement = Gson().toJsonTree(it[entry.key])
                val macros = Gson().fromJson(jsonElement, Macros::class.java)
                map[entry.key] = macros
            }
            return Resource(NutritionAggregateWrap(remotePath, snapshot.id, map))
        }
        return Resource(NutritionAggregateWrap.makeWrap(map = map))
    }

    private fun makeWaterAggregateWrap(
        remotePath: String,
        snapshot: DocumentSnapshot?
    ): Resource<BaseAggregateWrap> {
        // As with nutrition, WaterAggregate entries keep their key only in the map, because no
        // docId is set.
        val map = HashMap<String, WaterAggregate>()
        snapshot?.data?.let {
            for (entry in it) {
                val jsonElement = Gson().toJsonTree(it[entry.key])
                val waterAggregate =
                    Gson().fromJson(jsonElement, WaterAggregate::class.java)
                map[entry.key] = waterAggregate
            }
            return Resource(WaterAggregateWrap(remotePath, snapshot.id, map))
        }
        return Resource(WaterAggregateWrap.makeWrap(map = map))
    }

    private fun makeActivityAggregateWrap(
        remotePath: String,
        snapshot: DocumentSnapshot?
    ): Resource<BaseAggregateWrap> {
        // Each DayActivity keeps its field key as docId as well as being stored under it.
        val map = HashMap<String, DayActivity>()
        snapshot?.data?.let {
            for (entry in it) {
                val jsonElement = Gson().toJsonTree(it[entry.key])
                val dayActivity =
                    Gson().fromJson(jsonElement, DayActivity::class.java)
                dayActivity.docId = entry.key
                map[entry.key] = dayActivity
            }
            return Resource(ActivityAggregateWrap(remotePath, snapshot.id, map))
        }
        return Resource(ActivityAggregateWrap.makeWrap(map = map))
    }

    private fun makeExerciseAggregateWrap(
        remotePath: String,
        snapshot: DocumentSnapshot?
    ): Resource<BaseAggregateWrap> {
        // This key-to-ExerciseMaxType map is the one updateExerciseBookmark later reads existing
        // values from.
        val map = HashMap<String, ExerciseMaxType>()
        snapshot?.data?.let {
            for (entry in it) {
                val jsonElement = Gson().toJsonTree(it[entry.key])
                val max = Gson().fromJson(jsonElement, ExerciseMaxType::class.java)
                map[entry.key] = max
            }
            return Resource(ExerciseAggregateWrap(snapshot.id, remotePath, map))
        }
        return Resource(ExerciseAggregateWrap.makeWrap(map = map))
    }

    private fun makeWorkoutTargetWrap(
        remotePath: String,
        snapshot: DocumentSnapshot?
    ): Resource<BaseAggregateWrap> {
        // Two levels become one list per outer key. For example {"t": {"x": {..}, "y": {..}}}
        // gives targets["t"] = WorkoutTarget holding infos with docIds "x" and "y", in the inner
        // map's iteration order, and the target's own docId is "t".
        val targets = HashMap<String, WorkoutTarget>()
        snapshot?.data?.let {
            for (entry in it) {
                // A day value that is not a map throws ClassCastException here.
                val dayTarget = it[entry.key] as MutableMap<String, Any>
                val listOfTargetInfo = ArrayList<WorkoutTargetInfo>()
                for (entryTargetInfo in dayTarget) {
                    val jsonElement = Gson().toJsonTree(dayTarget[entryTargetInfo.key])
                    val targetInfo =
                        Gson().fromJson(jsonElement, WorkoutTargetInfo::class.java)
                    targetInfo.docId = entryTargetInfo.key
                    listOfTargetInfo.add(targetInfo)
                }
                val workoutTarget = WorkoutTarget(listOfTargetInfo)
                workoutTarget.docId = entry.key
                targets[entry.key] =
                    workoutTarget
            }
            return Resource(WorkoutTargetWrap(remotePath, snapshot.id, targets))
        }
        return Resource(WorkoutTargetWrap.makeWrap(targets))
    }

    private fun makeNutritionTargetWrap(
        remotePath: String,
        snapshot: DocumentSnapshot?
    ): Resource<BaseAggregateWrap> {
        // Like the water and activity target builders below, this copies each field key into the
        // target's docId.
        val targets = HashMap<String, NutritionTarget>()
        snapshot?.data?.let {
            for (entry in it) {
                val jsonElement = Gson().toJsonTree(it[entry.key])
                val target = Gson().fromJson(jsonElement, NutritionTarget::class.java)
                target.docId = entry.key
                targets[entry.key] = target
            }
            return Resource(NutritionTargetWrap(remotePath, snapshot.id, targets))
        }
        return Resource(NutritionTargetWrap.makeWrap(targets))
    }

    private fun makeWaterTargetWrap(
        remotePath: String,
        snapshot: DocumentSnapshot?
    ): Resource<BaseAggregateWrap> {
        val targets = HashMap<String, WaterTarget>()
        snapshot?.data?.let {
            for (entry in it) {
                val jsonElement = Gson().toJsonTree(it[entry.key])
                val target = Gson().fromJson(jsonElement, WaterTarget::class.java)
                target.docId = entry.key
                targets[entry.key] = target
            }
            return Resource(WaterTargetWrap(remotePath, snapshot.id, targets))
        }
        return Resource(WaterTargetWrap.makeWrap(targets))
    }

    private fun makeDayActivityTargetWrap(
        remotePath: String,
        snapshot: DocumentSnapshot?
    ): Resource<BaseAggregateWrap> {
        val targets = HashMap<String, DayActivityTarget>()
        snapshot?.data?.let {
            for (entry in it) {
                val jsonElement = Gson().toJsonTree(it[entry.key])
                val target = Gson().fromJson(jsonElement, DayActivityTarget::class.java)
                target.docId = entry.key
                targets[entry.key] = target
            }
            return Resource(ActivityTargetWrap(remotePath, snapshot.id, targets))
        }
        return Resource(ActivityTargetWrap.makeWrap(targets))
    }

    private fun makeRemindersWrap(
        remotePath: String,
        snapshot: DocumentSnapshot?
    ): Resource<BaseAggregateWrap> {
        val map = HashMap<String, Any>()
        if (snapshot?.data != null) {
            return Resource(ReminderAggregateWrap(remotePath, snapshot.id, map))
        }
        return Resource(ReminderAggregateWrap.makeWrap(map = map))
    }

    /**
     * The guard asks the current user about an active plan, while the read paths use
     * PlanRepository.activePlan. A null user counts as having no plan.
     */
    override fun update(wrap: BaseAggregateWrap): LiveData<Resource<BaseAggregateWrap>> {
        if (UserRepository.getCurrentUser()?.hasActivePlan() == true) {
            return super.update(wrap)
        }
        // As in get, the error comes back in a new LiveData that is never updated.
        return MutableLiveData<Resource<BaseAggregateWrap>>(Resource(Exception("No active plan")))
    }

    /**
     * Besides the base observers, this clears the list observer and resets
     * BookingRepository.isBookingInit to false.
     */
    override fun removeAllObservers() {
        super.removeAllObservers()
        super.removeListObserver()
        BookingRepository.isBookingInit = false
    }

    /**
     * The method reads only the value the exercise LiveData holds right now. If the aggregate has
     * not loaded yet or holds an error, nothing is written.
     */
    fun updateExerciseBookmark(exerciseId: String, type: String, isBookmarked: Boolean) {
        val partialUpdate = hashMapOf<String, Any>()
        val exerciseAggregate = this.observeExercise().value
        if (exerciseAggregate?.isSuccessful() == true) {
            // A successful Resource whose data is null, or not an ExerciseAggregateWrap, ends the
            // call quietly.
            val exerciseWrap = exerciseAggregate.data() as ExerciseAggregateWrap? ?: return
            val map = exerciseWrap.map
            // Every existing field for the exercise is copied into a fresh ExerciseMaxType, so the
            // outgoing entry keeps name, duration, reps and repsAndWeight beside the new bookmark.
            val maxType = hashMapOf(exerciseId to ExerciseMaxType())
            maxType[exerciseId]?.name = map?.get(exerciseId)?.name
            maxType[exerciseId]?.duration = map?.get(exerciseId)?.duration
            maxType[exerciseId]?.reps = map?.get(exerciseId)?.reps
            maxType[exerciseId]?.repsAndWeight = map?.get(exerciseId)?.repsAndWeight
            // An existing bookmark map is changed in place, which also alters the cached wrap
            // before the write goes out. For example {"y": false} with type "x" and true becomes
            // {"y": false, "x": true}, and no map at all becomes {"x": true}.
            maxType[exerciseId]?.bookmark = map?.get(exerciseId)?.bookmark?.apply {
                put(type, isBookmarked)
            } ?: hashMapOf(type to isBookmarked)
            // The wrap holds only this one exercise's entry and goes through update, so the
            // active-plan check applies.
            this.update(ExerciseAggregateWrap.makeWrap(maxType))
        }
    }
}
