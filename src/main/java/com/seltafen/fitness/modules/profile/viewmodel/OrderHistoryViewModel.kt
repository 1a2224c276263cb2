/*
 * Turns the repository's order list into DataState values for the UI, which observes them through
 * a read-only LiveData. Each call to getOrderHistory attaches the repository's current source to a
 * private MediatorLiveData and detaches the source kept from the previous call, so only one source
 * feeds it.
 */
package com.seltafen.fitness.modules.profile.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.OrderWrap
import com.seltafen.repository.core.OrderRepository

class OrderHistoryViewModel(val app: Application) : BaseScopeViewModel(app) {

    private val _orderHistoryLiveData by lazy { MediatorLiveData<DataState<List<OrderWrap>>>() }
    val orderHistoryLiveData by lazy { _orderHistoryLiveData as LiveData<DataState<List<OrderWrap>>> }

    /**
     * Holds the source attached by the last call so the next call can detach it.
     */
    private var orderListSource: LiveData<*>? = null


    fun getOrderHistory() {
        // If the repository returns null, nothing changes and any earlier source stays attached.
        OrderRepository.getOrderList()?.apply {
            orderListSource?.let { _orderHistoryLiveData.removeSource(it) }
            orderListSource = this
            _orderHistoryLiveData.addSource(this) {
                if (it.isSuccessful()) {
                    _orderHistoryLiveData.postValue(DataState.Success(it.data()))
                } else {
                    // The error is converted by the base class's toFailureDataState.
                    _orderHistoryLiveData.postValue(toFailureDataState(it.error()))

                }
            }
        }
    }


}
