package com.seltafen.fitness.ui.core

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.toFailureDataState
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * A view model that is itself a coroutine scope: coroutines started with launch are cancelled when
 * the view model is cleared.
 */
abstract class BaseScopeViewModel(app: Application) : BaseViewModel(app), CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = viewModelScope.coroutineContext

    /** True while a screen's data is being loaded. */
    val loadDataLD = MutableLiveData<Boolean>()

    fun <T> toFailureDataState(result: Result<*>): DataState<T> = result.toFailureDataState()

    fun <T> toFailureDataState(exception: Exception?): DataState<T> = exception.toFailureDataState()
}
