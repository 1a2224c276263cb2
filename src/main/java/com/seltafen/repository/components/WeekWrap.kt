/*
 * Reads plan data out of a wrapped week by day index, always taking the first meals entry of that
 * day for meal questions. Every lookup chains safe calls and getOrNull, so a missing days list, an
 * out-of-range index or an empty meals list yields a fallback value instead of an exception.
 */
package com.seltafen.repository.components

import com.seltafen.repository.data.Day
import com.seltafen.repository.data.MealGroup
import com.seltafen.repository.data.Meals
import com.seltafen.repository.data.Week
import com.seltafen.repository.data.Workout

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

class WeekWrap(private val _id: String, private val _path: String, val week: Week) : Wrap {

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
        return week
    }

    /**
     * True only when the day exists and has at least one meals entry.
     */
    fun isPlanAssigned(dayIndex: Int): Boolean {
        return week.days?.getOrNull(dayIndex)?.meals?.getOrNull(0) != null
    }

    /**
     * Calories come from the meta entry for the category when it holds a value; otherwise from the
     * first group whose type equals the category, and 0.0 when neither is found.
     */
    fun getCaloriesByCategory(category: String, dayIndex: Int): Double {
        val mealGroups = week.days?.getOrNull(dayIndex)?.meals?.getOrNull(0)?.groups

        week.days?.getOrNull(dayIndex)?.meals?.getOrNull(0)?.groupsMeta?.get(category)?.calories?.let {
            return it
        }

        mealGroups?.let {
            for (mealGroup in mealGroups) {
                if (mealGroup.type == category) {
                    return mealGroup.calories!!
                }
            }
        }
        return 0.0
    }

    fun hasCategoryInAssignedMeal(category: String, dayIndex: Int): Boolean {
        val mealGroups = week.days?.getOrNull(dayIndex)?.meals?.getOrNull(0)?.groups
        mealGroups?.let {
            for (mealGroup in mealGroups) {
                if (mealGroup.type == category) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns the position of the first matching group, e.g. groups typed breakfast then lunch
     * give 1 for lunch; a category that is not found gets Int.MAX_VALUE, which is above any real
     * index.
     */
    fun getOrderForCategory(category: String, dayIndex: Int): Int {
        val mealGroups = week.days?.getOrNull(dayIndex)?.meals?.getOrNull(0)?.groups
        mealGroups?.let {
            for ((index, mealGroup) in mealGroups.withIndex()) {
                if (mealGroup.type == category) {
                    return index
                }
            }
        }
        return Int.MAX_VALUE
    }

    /**
     * Gives a new empty list rather than null when the day, its first meals entry or its groups
     * are absent.
     */
    fun mealGroups(dayIndex: Int): List<MealGroup> {
        return week.days?.getOrNull(dayIndex)?.meals?.getOrNull(0)?.groups ?: ArrayList()
    }

    fun getFoodItemsByCategory(category: String, dayIndex: Int): MealGroup? {
        val mealGroups = week.days?.getOrNull(dayIndex)?.meals?.getOrNull(0)?.groups
        mealGroups?.let {
            for (mealGroup in mealGroups) {
                if (mealGroup.type == category) {
                    return mealGroup
                }
            }
        }
        return null
    }

    fun getSupplements(dayIndex: Int): Meals? {
        return week.days?.getOrNull(dayIndex)?.supplements?.getOrNull(0)
    }

    fun getMeals(dayIndex: Int): Meals? {
        return week.days?.getOrNull(dayIndex)?.meals?.getOrNull(0)
    }

    /**
     * Unlike the meal lookups, which are fixed at entry 0, the workout entry is picked by the
     * caller's index.
     */
    fun getWorkout(dayIndex: Int, workoutIndex: Int): Workout? {
        return week.days?.getOrNull(dayIndex)?.workout?.getOrNull(workoutIndex)
    }

    fun getDay(dayIndex: Int): Day? {
        return week.days?.getOrNull(dayIndex)
    }
}
