/*
 * Keeps a day's nutrition record editable through a local copy held in DayWiseRepository.
 * initDayWiseLocalCopy must run first; after it, isDayWiseChanged compares that copy with
 * selectedDayWise and saveDayWise stores it. The inner Observer classes forward LiveData updates
 * to the overridable change hooks, and DoubleTrigger merges two sources into one.
 */
package com.seltafen.fitness.nutrition.vms

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.DayWiseWrap
import com.seltafen.repository.components.FoodRecipeWrap
import com.seltafen.repository.components.UserFoodItemWrap
import com.seltafen.repository.core.DayWiseRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.data.Macros

abstract class BaseDayWiseViewModel(app: Application) : BaseScopeViewModel(app) {
    open var selectedDayWise: DayWiseWrap? = null
    val recipesMediator = MediatorLiveData<Resource<FoodRecipeWrap>>()

    open fun onFoodItemChange(t: Resource<UserFoodItemWrap>) {}
    open fun onRecipeChange(t: Resource<FoodRecipeWrap>) {}

    open fun localCopy(): DayWiseWrap? = DayWiseRepository.getDayWiseLocalCopy()

    /**
     * True when the wrapped dayWise values differ, or when only one side is null; when both are
     * null the result is false.
     */
    open fun isDayWiseChanged(): Boolean = selectedDayWise?.dayWise != localCopy()?.dayWise

    open fun saveDayWise() {
        val dayWise = DayWiseRepository.getDayWiseLocalCopy()
        dayWise?.let {
            it.dayWise.planId = PlanRepository.activePlan?.id ?: ""
            // An empty id marks a record that is not stored yet, so it is added; any other record
            // is updated.
            if (it.id.isEmpty()) {
                DayWiseRepository.addDayWise(it)
            } else {
                DayWiseRepository.updateDayWise(it)
            }
        }
    }

    /*
    * This will check should consider selectedDayWise as local copy or make fresh DayWiseLocalCopy
    * */
    open fun initDayWiseLocalCopy() {
        selectedDayWise?.let {
            // A copy from deepCopy is stored instead of selectedDayWise itself, so edits to the
            // local copy leave selectedDayWise unchanged for isDayWiseChanged to compare against.
            DayWiseRepository.dayWiseLocalCopy = it.deepCopy()
        } ?: run {
            val planId = PlanRepository.activePlan?.id ?: ""
            // selectedDay is lateinit and must be set before this point. For example, day "d1" and
            // plan "p7" give "d1:nutrition:p7", and with no active plan the result is
            // "d1:nutrition:".
            val docRef = "${selectedDay}:nutrition:$planId"
            val dayWiseWrap = DayWiseWrap.make(docRef)
            dayWiseWrap.dayWise.date = selectedDay
            dayWiseWrap.dayWise.type = "nutrition"
            dayWiseWrap.dayWise.groups = arrayListOf()
            dayWiseWrap.dayWise.macro = Macros()
            dayWiseWrap.dayWise.planId = planId
            DayWiseRepository.dayWiseLocalCopy = dayWiseWrap
        }
    }

    open lateinit var selectedDay: String

    inner class RecipeObserver : Observer<Resource<FoodRecipeWrap>> {
        override fun onChanged(t: Resource<FoodRecipeWrap>) {
            onRecipeChange(t)
        }
    }

    inner class FoodItemObserver : Observer<Resource<UserFoodItemWrap>> {
        override fun onChanged(t: Resource<UserFoodItemWrap>) {
            onFoodItemChange(t)
        }
    }

    class DoubleTrigger<A, B>(a: LiveData<A>, b: LiveData<B>) :
        MediatorLiveData<Pair<A?, B?>>() {
        init {
            // Each change in one source emits a pair with the other source's current value, which
            // stays null until that source has a value.
            addSource(a) { a_ -> value = Pair(a_, b.value) }
            addSource(b) { b_ -> value = Pair(a.value, b_) }
        }
    }
}
