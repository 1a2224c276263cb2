/*
 * Stores workout day-wise records in Firestore and builds summaries from them. Adding or updating
 * a record writes the document first. It then sends two aggregates to AggregateRepository: the
 * workout's progress keyed by workoutId, and a client-to-program map built from the record's meta.
 * Exercise maxima and per-exercise last-log info are refreshed by separate public calls. Each of
 * those merges into data already held in memory, either the loaded exercise aggregate or the local
 * exercise-info copy, before writing. Document reads go through the base class's get and are
 * parsed in onDocumentSnapshot into wraps posted to the LiveData for each path.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.repository.components.ExerciseAggregateWrap
import com.seltafen.repository.components.ExerciseInfoWrap
import com.seltafen.repository.components.ODWorkoutAggregateWrap
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.components.WorkoutAggregateWrap
import com.seltafen.repository.components.WorkoutDayWiseWrap
import com.seltafen.repository.data.ExLogs
import com.seltafen.repository.data.ExerciseInfo
import com.seltafen.repository.data.ExerciseMax
import com.seltafen.repository.data.ExerciseMaxType
import com.seltafen.repository.data.ExerciseType
import com.seltafen.repository.data.ODWorkoutAggregate
import com.seltafen.repository.data.ODWorkoutMeta
import com.seltafen.repository.data.WorkoutDayWise
import com.seltafen.repository.data.WorkoutLog
import com.seltafen.repository.data.WorkoutProgress
import com.seltafen.repository.data.max
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import java.util.Date

object WorkoutDayWiseRepository:
    BaseFireStoreRepository<WorkoutDayWiseWrap>() {

    var localCopy: WorkoutDayWiseWrap? = null
        /**
         * The JVM getter name is set to localCopy so it does not clash with the explicit
         * getLocalCopy() below, which would otherwise compile to the same JVM signature.
         */
        @JvmName("localCopy") get

    fun getLocalCopy() = localCopy
    /**
     * Exercise-info wrap that updateAppInfo merges new entries into; when it is null,
     * updateAppInfo writes a wrap built only from the current record.
     */
    var localExerciseInfoCopy: ExerciseInfoWrap? = null

    /**
     * Resolves a slash-separated Firestore path; Firestore requires a document path to have an
     * even number of segments.
     */
    fun stringToDocRef(path: String): DocumentReference {
        return fireStore.document(path)
    }

    override fun list(remotePath: String): LiveData<Resource<List<WorkoutDayWiseWrap>>> {
        TODO("")
    }

    /**
     * Writes the record, then refreshes both aggregates from the same wrap; exercise maxima and
     * app info are not touched here.
     */
    fun addWorkoutDayWise(wrap: WorkoutDayWiseWrap) {
        add(wrap)
        updateAggregate(wrap)
        updateODAggregate(wrap)
    }

    fun updateDayWise(wrap: WorkoutDayWiseWrap) {
        update(wrap)
        updateAggregate(wrap)
        updateODAggregate(wrap)

    }

    private fun updateAggregate(dayWise: WorkoutDayWiseWrap?) {
        val dayWiseData = dayWise?.dayWise ?: return
        val dayWiseAggregateMap = HashMap<String, WorkoutProgress>()
        // Without a workoutId there is no key for the progress map, so the aggregate update is
        // skipped.
        if (dayWiseData.workoutId.isEmpty()) return
        dayWiseAggregateMap[dayWiseData.workoutId] = dayWiseToAggregate(dayWiseData)

        // The map holds a single entry, so each call sends only this workout's progress to
        // AggregateRepository.
        AggregateRepository.update(
            WorkoutAggregateWrap.makeWrap(
                dayWiseAggregateMap
            )
        )
    }

    private fun dayWiseToAggregate(dayWiseData: WorkoutDayWise): WorkoutProgress {
        // Notes are cut to their first 140 characters in the aggregate; the day-wise record keeps
        // the full text.
        return WorkoutProgress(
            dayWiseData.avg_hr,
            dayWiseData.min_hr,
            dayWiseData.max_hr,
            dayWiseData.cals,
            dayWiseData.exCount,
            dayWiseData.completed,
            dayWiseData.duration,
            dayWiseData.date,
            dayWiseData.is_complete,
            dayWiseData.feedback,
            dayWiseData.notes.take(140),
            start_time = dayWiseData.start_time,
            end_time = dayWiseData.end_time,
            source = dayWiseData.source,

        )
    }

    private fun updateODAggregate(dayWise: WorkoutDayWiseWrap?) {
        val dayWiseData = dayWise?.dayWise ?: return
        val aggregateMap = HashMap<String, HashMap<String, ODWorkoutAggregate>>()
        // workoutId is read as client:program, so "abc:xyz" gives clientID abc and programID xyz,
        // while an id with no colon gives the same string for both. An empty workoutId gives an
        // empty clientID, and nothing is written.
        val clientID = dayWiseData.workoutId.split(":").firstOrNull() ?: ""
        val programID = dayWiseData.workoutId.split(":").lastOrNull() ?: ""

        if (clientID.isEmpty()) return

        val programAggregateMap = HashMap<String, ODWorkoutAggregate>()

        // When meta is null, the program map stays empty and is still written under clientID.
        dayWiseData.meta?.let {

            val workoutMeta = ODWorkoutMeta(
                it.duration,
                it.type,
                it.subType,
                it.id,
                it.name,
                it.thumbnail,
                it.refName,
                it.targetArea,
                it.altColor
            )

            val program = ODWorkoutAggregate(
                workoutMeta,
                dayWiseData.source,
                createdAt = dayWiseData.start_time
            )

            programAggregateMap[programID] = program
        }

        aggregateMap[clientID] = programAggregateMap
        AggregateRepository.update(ODWorkoutAggregateWrap.makeWrap(aggregateMap))

    }

    fun updateExerciseAggregate(dayWise: WorkoutDayWiseWrap?) {
        val dayWiseData = dayWise?.dayWise ?: return
        // Maxima are bucketed per day under an eight-digit yyyyMMdd key; when start_time is
        // missing, the current date is used.
        val workoutDate = DateHelper.format(
            dayWiseData.start_time?.toDate() ?: Date(),
            "yyyyMMdd"
        )
        // Reads the LiveData's current value instead of observing it, so if the exercise aggregate
        // has not loaded or holds a failure, no maxima are recorded for this record.
        val exerciseWrap = AggregateRepository.observeExercise()
            .value
        if (exerciseWrap?.isSuccessful() == true && exerciseWrap.data() != null) {
            (exerciseWrap.data() as ExerciseAggregateWrap?)?.let { exAggWrap ->
                dayWiseData.log?.keys?.forEach { ldg ->
                    val exId = ldg.split(":").getOrNull(0) ?: return@forEach
                    // The part of each log key before its first colon is the default exercise id
                    // for every log under it, and empty logs are skipped.
                    dayWiseData.log?.get(ldg)?.forEach { exLog ->
                        if (!exLog.isEmpty()) {
                            saveWorkoutLogToMaxAggregate(
                                exId,
                                workoutDate,
                                exLog,
                                exAggWrap.map
                            )
                        }
                    }
                }
                // The wrap's map was changed in place above, so the whole loaded aggregate is
                // written back, not just this record's entries.
                AggregateRepository.update(exAggWrap)
            }
        }
    }


    /**
     * Folds one log into the per-exercise, per-day maxima of the given map, changing it in place.
     * Logs without ref_type are ignored. Types other than duration, reps with weight or reps only
     * create the exercise entry and set its name.
     */
    private fun saveWorkoutLogToMaxAggregate(
        exIdArg: String?,
        date: String,
        log: WorkoutLog,
        exerciseAggregateMap: HashMap<String, ExerciseMaxType>
    ) {

        var exId = exIdArg
        log.ref_type ?: return

        // The log's own exercise id takes precedence over the key it was stored under
        val eid = log.eid
        if (!eid.isNullOrEmpty()) {
            if (exId != ExerciseRepository.getPathFromId(eid)) {
                exId = ExerciseRepository.getPathFromId(eid)
            }
        }
        exId ?: return


        // The first log for an exercise creates its entry; the name is then reassigned from
        // ExerciseRepository's cache on every call and becomes null when nothing is cached.
        if (exerciseAggregateMap[exId] == null) exerciseAggregateMap[exId] = ExerciseMaxType()
        exerciseAggregateMap[exId]?.let { max ->
            max.name =
                ExerciseRepository.getCachedData(exId)?.exDetail?.nameLocalized
        }

        if (log.ref_type == ExerciseType.DURATION.value) {
            if (exerciseAggregateMap[exId]?.duration == null) exerciseAggregateMap[exId]?.duration =
                HashMap()
            // also returns the existing non-null value, so the elvis branch runs only when the
            // date has no entry yet. The first log of a day seeds the maximum from its duration,
            // and later logs that day are combined with it through max.
            exerciseAggregateMap[exId]?.duration?.get(date)?.also { max ->
                exerciseAggregateMap[exId]?.duration?.put(
                    date,
                    max(max, log.ref_type, log)
                )
            } ?: exerciseAggregateMap[exId]?.duration?.put(
                date, ExerciseMax(log.duration)
            )

        } else if (log.ref_type == ExerciseType.REPS_W_WEIGHT.value) {
            if (exerciseAggregateMap[exId]?.repsAndWeight == null) exerciseAggregateMap[exId]?.repsAndWeight =
                HashMap()
            // Same pattern: the first log of the day seeds weight and reps, with reps taken from
            // log.value, and later ones merge through max.
            exerciseAggregateMap[exId]?.repsAndWeight?.get(date)?.also { max ->
                exerciseAggregateMap[exId]?.repsAndWeight?.put(
                    date,
                    max(max, log.ref_type, log)
                )
            } ?: exerciseAggregateMap[exId]?.repsAndWeight?.put(
                date,
                ExerciseMax(weight = log.weight, reps = log.value)
            )

        } else if (log.ref_type == ExerciseType.REPS.value) {
            if (exerciseAggregateMap[exId]?.reps == null) exerciseAggregateMap[exId]?.reps =
                HashMap()
            // Same pattern, seeding only reps from log.value.
            exerciseAggregateMap[exId]?.reps?.get(date)?.also { max ->
                exerciseAggregateMap[exId]?.reps?.put(
                    date,
                    max(max, log.ref_type, log)
                )
            } ?: exerciseAggregateMap[exId]?.reps?.put(
                date,
                ExerciseMax(reps = log.value)
            )

        }

    }

    /**
     * Looks up the record in the current user's day-wise subcollection. When currentUser is null
     * or no reference is produced, it returns a fresh MutableLiveData that nothing in this object
     * ever fills.
     */
    fun getWorkoutDayWiseById(id: String): LiveData<Resource<WorkoutDayWiseWrap>> {
        UserRepository.currentUser?.let {
            it.documentOfCollection(
                UserWrap.SubCollections.DAYWISE,
                id
            )?.also { docRef ->
                return get(docRef)
            }
        }
        return MutableLiveData()
    }

    fun updateAppInfo(wrap: WorkoutDayWiseWrap?) {
        val newData = LinkedHashMap<String, ExerciseInfo>()
        wrap?.dayWise?.log?.forEach { entry ->
            val refType = entry.value.firstOrNull()?.ref_type ?: return@forEach
            val id = entry.key.split(":").firstOrNull() ?: return@forEach
            // A key such as "a/b/abc:x" gives id "a/b/abc" and exId "abc", so the stored key is
            // "abc:" followed by the ref type.
            val exId = id.split("/").lastOrNull() ?: return@forEach
            val key = "$exId:$refType"
            val lastupdated = wrap.dayWise?.date
            // Each log keeps only the fields its type uses; an unknown type maps every log to an
            // empty ExLogs, so the list still has one item per log.
            val previous = entry.value.map {
                when {
                    refType == ExerciseType.REPS.value -> {
                        ExLogs(
                            value = it.value,
                            completed = it.completed,
                            refType = it.ref_type,
                            eid = it.eid,
                            name = it.name
                        )
                    }

                    refType == ExerciseType.REPS_W_WEIGHT.value -> {
                        ExLogs(
                            value = it.value,
                            weight = it.weight,
                            completed = it.completed,
                            refType = it.ref_type,
                            eid = it.eid,
                            name = it.name
                        )
                    }

                    refType == ExerciseType.DURATION.value -> {
                        ExLogs(
                            duration = it.duration,
                            completed = it.completed,
                            refType = it.ref_type,
                            eid = it.eid,
                            name = it.name
                        )
                    }

                    else -> {
                        ExLogs()
                    }
                }
            }.toMutableList()
            // Two log keys that reduce to the same exercise and type overwrite each other here,
            // and the later one in iteration order wins.
            newData[key] = ExerciseInfo(previous, lastupdated)

        }

        // plus lets newData replace existing entries with the same key, and the copy is changed in
        // memory before it is written.
        localExerciseInfoCopy?.let { it.data = it.data.plus(newData).toMutableMap() }
        localExerciseInfoCopy?.let {
            AppInfoRepository.update(it)
        } ?: AppInfoRepository.update(ExerciseInfoWrap.makeWrap(newData))
    }

    override fun onDocumentSnapshot(remotePath: String, documentSnapshot: DocumentSnapshot?) {
        super.onDocumentSnapshot(remotePath, documentSnapshot)

        // The base handler runs first. A null, non-existent or data-less document is then posted
        // as an error Resource instead of a wrap.
        if (documentSnapshot == null || !documentSnapshot.exists() || documentSnapshot.data == null) {
            // The !! requires that a LiveData was registered for remotePath before the snapshot
            // arrives.
            docsLiveData[remotePath]!!.value = Resource(Exception("Workout Daywise could not be parsed"))
            return
        }

        // withId attaches the document id to the parsed object, and the wrap also carries the
        // document's full path.
        val dayWise: WorkoutDayWise =
            documentSnapshot.toObject(WorkoutDayWise::class
                .java)?.withId(documentSnapshot.id) as WorkoutDayWise
        val wrap =
            WorkoutDayWiseWrap(
                documentSnapshot.id,
                documentSnapshot.reference.path,
                dayWise
            )
        docsLiveData[remotePath]!!.value = Resource(wrap)
    }
}
