/*
 * Fetches a supplement's recipe data and a Vimeo video configuration, relaying each repository
 * result into a private LiveData holder that is returned to the caller.
 */
package com.seltafen.fitness.nutrition.vms

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.ui.core.BaseViewModel
import com.seltafen.repository.components.FoodRecipeWrap
import com.seltafen.repository.core.FoodRecipeRepository
import com.seltafen.repository.core.VimeoRepository
import com.seltafen.repository.data.vimeo.VimeoConfig

class SupplementDetailsViewModel(app : Application) : BaseViewModel(app) {
    private val supplementLiveData : MutableLiveData<FoodRecipeWrap> = MutableLiveData()
    private val vimeoConfigLiveData : MutableLiveData<Resource<VimeoConfig>> = MutableLiveData()


    fun getSupplementDetails(path: String) : LiveData<FoodRecipeWrap> {
        return Transformations.switchMap(FoodRecipeRepository.get(path)){
           // Posts data() without checking success, so a failed load also reaches observers.
           supplementLiveData.postValue(it.data())
            return@switchMap supplementLiveData
        }
    }

    fun getVimeoConfig(id: String): LiveData<Resource<VimeoConfig>> {
        return  Transformations.switchMap(VimeoRepository.getVimeoConfig(id)){
            // Sets the whole Resource synchronously on the main thread, letting callers read its
            // status as well as the config.
            vimeoConfigLiveData.value = it
            return@switchMap  vimeoConfigLiveData
        }
    }
}
