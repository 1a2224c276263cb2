/*
 * Loads a week plan and a day's nutrition from repositories and republishes them through two
 * LiveData fields the ViewModel owns, so repeated calls feed the same holders. switchMap
 * subscribes to a repository source only while the returned LiveData is observed.
 */
package com.seltafen.fitness.nutrition.vms

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import com.seltafen.fitness.ui.core.BaseViewModel
import com.seltafen.repository.components.DayWiseWrap
import com.seltafen.repository.components.WeekWrap
import com.seltafen.repository.core.DayWiseRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.WeekRepository

import org.koin.core.KoinComponent

class NutritionOverviewViewModel(app : Application) : BaseViewModel(app), KoinComponent {
    val dayWiseWrapLiveData : MutableLiveData<DayWiseWrap> = MutableLiveData()
    val weekWrapLiveData : MutableLiveData<WeekWrap> = MutableLiveData()

    /**
     * Stays true until a successful week load, so the UI treats the meal as assigned before then.
     */
    var isMealAssigned : Boolean = true

    fun getWeekWrap(weekReference: String, dayIndex: Int) : LiveData<WeekWrap>{
      return  Transformations.switchMap(WeekRepository.get(weekReference)){
            when (it.isSuccessful()){
                true -> {
                    // Set before postValue, so observers receiving the week already see the
                    // matching flag; a null week gives false.
                    isMealAssigned = it?.data()?.isPlanAssigned(dayIndex)?:false
                    weekWrapLiveData.postValue(it.data())
                }
                else -> {}
            }
            return@switchMap weekWrapLiveData
        }
    }

    fun getDayWise(date: String) : LiveData<DayWiseWrap>{
        return Transformations.switchMap(DayWiseRepository.getNutritionByDay(date)){
            if (it.isSuccessful()){
                dayWiseWrapLiveData.postValue(it.data())
            }else{
                // Failure posts null so observers clear the previous day, unlike the week path,
                // which keeps its old value.
                dayWiseWrapLiveData.postValue(null)
            }

            return@switchMap dayWiseWrapLiveData
        }
    }

    fun showBrowseRecipe() : Boolean{
        val data = TrainerRepository?.trainer?.trainer?.features?.browseRecipe
        return data?.isNotEmpty() ?:false
    }
}
