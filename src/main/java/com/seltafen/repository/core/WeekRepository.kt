/*
 * Turns Firestore week documents into WeekWrap objects published through LiveData. list attaches a
 * snapshot listener to a collection and returns the shared collection LiveData, which
 * onCollectionSnapshot fills with the raw weeks. onDocumentSnapshot handles one week document,
 * expanding its per-day map into seven Day entries of workouts, breakfast and sides before posting
 * the result to the LiveData registered for that path.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.components.WeekWrap
import com.seltafen.repository.data.Day
import com.seltafen.repository.data.Meals
import com.seltafen.repository.data.MealWeek
import com.seltafen.repository.data.Week
import com.seltafen.repository.data.Workout
import com.seltafen.repository.data.WorkoutType
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

object WeekRepository : BaseFireStoreRepository<WeekWrap>() {

    override fun list(remotePath: String): LiveData<Resource<List<WeekWrap>>> {
        val query = fireStore.collection(remotePath)
        // The listener registration is stored in collectionObserver, replacing any earlier value
        // of that field.
        collectionObserver = query.addSnapshotListener(QueryEventListener(remotePath))
        return collectionLiveData
    }

    override fun onDocumentSnapshot(remotePath: String, snapshot: DocumentSnapshot?) {
        snapshot?.takeIf { it.exists() }?.let {
            // The same document is mapped twice: Week supplies the workout slots, and MealWeek
            // supplies the meal copies looked up below.
            val week = snapshot.toObject(Week::class.java)!!
            val mealWeek = snapshot.toObject(MealWeek::class.java)!!
            if (week.dayDataMap?.isNullOrEmpty() == false) {
                week.days = ArrayList()
                // Indices 0 to 6 map to keys d1 to d7; for day 2 the entry read is "d3".
                for (day in 0..6) {
                    val dayNumber = day + 1
                    val dayWorkouts = ArrayList<Workout>()
                    // The wb slot wins over wa when both are present.
                    val workoutSlot = week.dayDataMap?.get("d$dayNumber")?.wb
                            ?: week.dayDataMap?.get("d$dayNumber")?.wa
                    workoutSlot?.let {
                        it.forEach {
                            // Each entry lists alternatives separated by slashes; for "a/b", b
                            // gets alternateTo a. "rest" adds a REST workout without a lookup, and
                            // ids absent from the day's copy map are skipped.
                            val alternates = it.split("/")
                            alternates.forEachIndexed { index, workoutId ->
                                if (workoutId == "rest")
                                    dayWorkouts.add(Workout().apply {
                                        type = WorkoutType.REST.value
                                    })
                                else {
                                    val workout = week.dayDataMap?.get("d$dayNumber")?.copy?.get(workoutId)
                                    workout?.let {
                                        workout.id = workoutId
                                        if (index > 0)
                                            workout.alternateTo = alternates[0]
                                        workout.updateThumbnail()
                                        // Every workout of the day takes the day's w_opt flag, or
                                        // false when it is absent.
                                        workout.optional = week.dayDataMap?.get("d$dayNumber")?.w_opt
                                                ?: false
                                        dayWorkouts.add(workout)
                                    }
                                }
                            }
                        }
                    }

                    // Meals Section.
                    val breakfastList = ArrayList<Meals>()
                    val meal = week.dayDataMap?.get("d$dayNumber")?.mb ?: week.dayDataMap?.get("d$dayNumber")?.ma
                    meal?.let {
                        // With onoff set, the choice depends on this day's workouts: a day with
                        // none takes off and other days take on; otherwise single is used.
                        val breakfastString = if (meal.onoff == true) {
                            if (dayWorkouts.isEmpty())
                                meal.off
                            else meal.on
                        } else meal.single
                        val breakfast = mealWeek.dayDataMap?.get("d$dayNumber")?.copy?.get(breakfastString)
                        breakfast?.let {
                            it.id = breakfastString
                            it.updateThumbnail()
                            breakfastList.add(it)
                        }
                    }

                    // Sides Section.
                    val sideList = ArrayList<Meals>()
                    // Sides follow the same selection rules as breakfast but keep the copied
                    // object's id and thumbnail as stored.
                    val side = week.dayDataMap?.get("d$dayNumber")?.sb ?: week.dayDataMap?.get("d$dayNumber")?.sa
                    side?.let {
                        val sideString = if (side.onoff == true) {
                            if (dayWorkouts.isEmpty())
                                side.off
                            else side.on
                        } else side.single
                        val sides = mealWeek.dayDataMap?.get("d$dayNumber")?.copy?.get(sideString)
                        sides?.let {
                            sideList.add(it)
                        }
                    }
                    // Days are appended in order, so inserting at index day is the same as
                    // appending.
                    week.days?.add(day, Day(week.dayDataMap?.get("d$dayNumber")?.id, week.activity, breakfastList, sideList, dayWorkouts))
                }
            }
            // The week is posted even when no day map existed, leaving days as the document had
            // it; docsLiveData must already hold an entry for this path, or the !! throws.
            this.docsLiveData[remotePath]!!.postValue(Resource(WeekWrap(snapshot.id, remotePath, week)))
        } ?: run {
            // A null or nonexistent snapshot posts an error instead.
            this.docsLiveData[remotePath]!!.postValue(Resource(Exception("Week could not be parsed")))
        }
    }

    override fun onCollectionSnapshot(remotePath: String, snapshot: QuerySnapshot?, ld: MutableLiveData<Resource<List<WeekWrap>>>) {
        val consolidatedDocs = ArrayList<WeekWrap>()
        snapshot!!.run {
            if (snapshot.isEmpty.not()) {
                for (document in snapshot.documents) {
                    // Only the raw Week is wrapped here, with its id set; days are not expanded
                    // for collection results.
                    val obj = document.toObject(Week::class.java)?.withId(document.id)
                    consolidatedDocs.add(WeekWrap(document.id, document.reference.path, obj as Week))
                }
            } else ld.setValue(Resource(consolidatedDocs))
            // An empty snapshot sets the empty list twice, once on the line above and once here.
            ld.setValue(Resource(consolidatedDocs))
        }
    }
}
