/*
 * Builds a list of check-in dates for a picker and marks the rows that match two given dates.
 * getCheckInList stores the before and after dates and hooks the repository's check-in stream into
 * allCheckInLiveData. Each successful emission goes through getAllCheckInDates, which posts one
 * cell per date to checkInLiveData and posts the matching row positions to the two index LiveData.
 * Errors are posted to checkInLiveData instead. The stream only runs while allCheckInLiveData has
 * an active observer.
 */
package com.seltafen.fitness.modules.checkin.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.seltafen.fitness.modules.checkin.delegate.ShareOverlayCell
import com.seltafen.fitness.modules.checkin.models.ShareOverlayModel
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseViewModel
import com.seltafen.repository.components.CheckInAggregateWrap
import com.seltafen.repository.components.CheckInWrap
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.data.CheckInAggregates

class SelectCheckInViewModel(val app: Application) : BaseViewModel(app) {
  private val checkInMutableLiveData = MutableLiveData<Resource<List<Cell>>>()
  private val selectedIndexBeforeDateMutableLiveData = MutableLiveData<Int>()
  private val selectedIndexAfterDateMutableLiveData = MutableLiveData<Int>()

  private var selectedDateBefore = ""
  private var selectedDateAfter = ""

  val selectedIndexBeforeDateLiveData: LiveData<Int>
    get() = selectedIndexBeforeDateMutableLiveData
  val selectedIndexAfterDateLiveData: LiveData<Int>
    get() = selectedIndexAfterDateMutableLiveData
  val checkInLiveData: LiveData<Resource<List<Cell>>>
    get() = checkInMutableLiveData

  private val cellList = mutableListOf<Cell>()
  private var selectedIndexBeforeDate = -1
  private var selectedIndexAfterDate = -1

  var allCheckInLiveData = MediatorLiveData<Resource<List<CheckInWrap>>>()

  fun getCheckInList(selectedDateBefore: String, selectedDateAfter: String) {
    this.selectedDateBefore = selectedDateBefore
    this.selectedDateAfter = selectedDateAfter

    // Rows are rebuilt on every emission using the dates stored above, so those dates must be set
    // before the source fires.
    allCheckInLiveData.addSource(AggregateRepository.observeCheckIns()) {
      if (it.isSuccessful()) {
        val checkinAggregateWrap = it.data() as CheckInAggregateWrap?
        getAllCheckInDates(checkinAggregateWrap?.checkInAggregates)
      } else {
        checkInMutableLiveData.postValue(Resource(it.error()))
      }
    }
  }

  private fun getAllCheckInDates(checkInData: CheckInAggregates?) {
    val keyList = checkInData?.data?.keys?.toMutableList()
    // Keys are yyyyMMdd strings, so plain string sorting also orders them by date, and row
    // positions follow that order.
    keyList?.sort()
    cellList.clear()
    // A date that matches no key posts no index and leaves the previous index in place; null data
    // yields an empty list.
    keyList?.forEachIndexed { index, checkInKey ->
      if (selectedDateAfter == checkInKey) {
        selectedIndexAfterDateMutableLiveData.postValue(index)
        selectedIndexAfterDate = index
      }
      if (selectedDateBefore == checkInKey) {
        selectedIndexBeforeDateMutableLiveData.postValue(index)
        selectedIndexBeforeDate = index
      }
      val overlayCell = ShareOverlayModel(
          title = "",
          resId = null,
          isTitleBold = selectedDateBefore == checkInKey || selectedDateAfter == checkInKey,
          isDivider = true,
          title2 = DateHelper.formatDate("yyyyMMdd", "dd MMM yyyy", checkInKey) ?: ""
      )
      cellList.add(ShareOverlayCell(overlayCell))
    }

    // The same list instance is cleared and refilled on each emission, so observers should not
    // keep an earlier value.
    checkInMutableLiveData.postValue(Resource(cellList))
  }
}
