/*
 * Builds the paged list of check-in cells for the check-in details screen and exposes it through a
 * MediatorLiveData. The caller must first get that LiveData from getCheckInLiveData, which creates
 * it, and then request pages through getCheckInLimitData. Each successful page is flattened into
 * CheckIn objects and handed to createCellList, which appends cells to the shared cellList and
 * posts that list. An initial load starts the list over with a header card built from the newest
 * check-in, and later pages extend it until an empty page marks the end. The other methods read
 * back from cellList or from the user and trainer repositories.
 */
package com.seltafen.fitness.modules.checkin.viewmodel

import android.app.Application

import androidx.lifecycle.MediatorLiveData

import com.seltafen.fitness.modules.checkin.delegate.CheckInDetailCell
import com.seltafen.fitness.modules.checkin.delegate.CheckInHeaderCell
import com.seltafen.fitness.modules.checkin.models.CheckInDetailModel
import com.seltafen.fitness.modules.checkin.models.CheckInHeaderModel
import com.seltafen.fitness.modules.checkin.models.PhotoModel
import com.seltafen.fitness.modules.checkin.utils.CheckInUtils
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.core.CheckInRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.CheckIn
import com.seltafen.repository.data.PlanState

class CheckInDetailsViewModel(val app: Application) : BaseScopeViewModel(app) {
    /**
     * Set when a page comes back empty, which blocks further non-initial requests until an initial
     * load clears it.
     */
    private var isLastLoaded: Boolean = false
    /**
     * Holds the header and detail cells across pages, and the same instance is posted every time,
     * so observers get the accumulated list.
     */
    private val cellList: MutableList<Cell> = mutableListOf()
    private lateinit var checkInLiveData: MediatorLiveData<List<Cell>>
    var checkInTempList: ArrayList<CheckIn> = arrayListOf()
    val planLiveData = MediatorLiveData<List<Cell>>()

    /**
     * Requests five check-ins after afterValue, or the first five when it is null; a null value
     * counts as an initial load and resets paging. An empty initial page still builds the header
     * card, but an empty later page posts nothing.
     */
    fun getCheckInLimitData(afterValue: String? = null) {
        val initial = afterValue == null
        if (isLastLoaded && !initial) return //if last has been loaded then no more pages are fetched.
        val source = CheckInRepository.listLimitCheckin(5, afterValue)
        // Removes any earlier registration of this same source before observing it again.
        checkInLiveData.removeSource(source)
        checkInLiveData.addSource(source) {
            if (it.isSuccessful()) {
                checkInTempList = arrayListOf()
                if (initial) isLastLoaded = false
                if (it.data()?.isEmpty() == true) {
                    isLastLoaded = true
                    if (initial.not()) return@addSource //prevent creating cell if no more content
                }
                it.data()?.forEach { entry ->
                    checkInTempList.add(entry.checkIn)
                }
                createCellList(checkInTempList, initial)
            }
        }
    }

    fun getCheckInLiveData(): MediatorLiveData<List<Cell>> {
        checkInLiveData = MediatorLiveData()
        return checkInLiveData
    }

    @Synchronized
    private fun createCellList(latestCheckIns: List<CheckIn>?, isInitial: Boolean = true) {
        val active = PlanRepository.getActivePlan()
        val startDate = active?.plan?.startDate
        if (isInitial) {
            cellList.clear()
        }
        // Orders by date as a number so the last element is the newest check-in, and dates that
        // don't parse to Int sort as null, before all others.
        val sortedList = latestCheckIns?.sortedBy { it.date?.toIntOrNull() }
        if (isInitial) {
            // The header card gets the active plan only when a check-in is currently allowed, and
            // its final flag is true unless the page is empty.
            val checkInData = CheckInUtils.getCheckInCard(
                app,
                if (CheckInUtils.isCheckInAllowed()) PlanRepository.getActivePlan()?.plan else null,
                sortedList?.lastOrNull(),
                checkInConfig = TrainerRepository.getTrainer()?.trainer?.checkInConfig
            )
            checkInData?.let {
                val headerModel = CheckInHeaderModel(
                    CheckInUtils.getWeekNumber(startDate, it.targetTag),
                    DateHelper.formatDate(
                        "yyyyMMdd", "EEE, dd MMM yyyy", it.targetTag
                            ?.let { tag -> if (tag == "00000000") DateHelper.getCurrentDate("yyyyMMdd") else tag }),
                    it,
                    sortedList?.isEmpty() != true
                )
                cellList.add(CheckInHeaderCell(headerModel))
            }
        }

        if (sortedList != null) {
            (cellList.lastOrNull() as? CheckInDetailCell)?.checkInDetail?.showBottomConnector = sortedList.isNotEmpty()
            // Detail cells are ordered by tag, highest first, with a missing or non-numeric tag
            // treated as 0. Only the last cell of the page has no bottom connector, and only the
            // first cell of an initial load can show the edit button, and only when editing is
            // allowed.
            sortedList.sortedByDescending { it.tag?.toIntOrNull() ?: 0 }.forEachIndexed { index, checkIn ->
                val dateTag = checkIn.date?.let { if (it == "00000000") DateHelper.getCurrentDate("yyyyMMdd") else it }
                var formattedDate = dateTag?.let { DateHelper.formatDate("yyyyMMdd", "dd MMM yyyy", it) }

                val checkInDetail = CheckInDetailModel(
                    if (UserRepository?.getCurrentUser()?.user?.aplan != null
                        && UserRepository.getCurrentUser()?.user?.aplan == checkIn.plan_id
                    ) CheckInUtils.getWeekNumber(startDate, tag = checkIn.tag) else "",
                    formattedDate,
                    CheckInUtils.getPhotos(checkIn.date, checkIn.photos),
                    CheckInUtils.getMeasurements(checkIn.measurements),
                    showBottomConnector = index != sortedList.size - 1,
                    showTopConnector = !(isInitial && index == 0), //only the first element of an initial load has no top connector
                    checkInData = checkIn,
                    showEditButton = isInitial && index == 0 && CheckInUtils.isCheckInEditAllowed()
                )

                cellList.add(CheckInDetailCell(checkInDetail))
            }
        }
        checkInLiveData.postValue(cellList)
    }

    /**
     * Returns the detail model at index, or null when index is past the end of cellList.
     */
    fun getCheckInModel(index: Int) = if (cellList.size > index)
        (cellList[index] as CheckInDetailCell).checkInDetail else null

    /**
     * Collects only photos that have photoData. An index past the end, or a cell that is not a
     * detail cell, yields an empty list.
     */
    fun getPhotos(index: Int): List<PhotoModel> {
        var photos = arrayListOf<PhotoModel>()
        if (cellList.size > index) {
            var p = (cellList[index] as? CheckInDetailCell)?.checkInDetail?.photos ?: emptyList()
            for (j in p.indices) {
                if (p[j].photoData != null) photos.add(p[j])
            }
        }
        return photos
    }

    /**
     * Uses the profile gender only when it is exactly Male or Female, and otherwise falls back to
     * the trainer's default gender, then to an empty string.
     */
    fun getGender(): String {
        var gender = UserRepository.getCurrentUser()?.user?.profile?.gender ?: ""
        if (gender != "Male" && gender != "Female")
            gender = TrainerRepository.getTrainer()?.trainer?.features?.defaultGender ?: ""

        return gender
    }

    /**
     * True when the current user's plan status equals the Activated state value.
     */
    private fun isPlanActive(): Boolean {
        return UserRepository.getCurrentUser()?.user?.current_plan_status ==
                PlanState.Activated.value
    }
}
