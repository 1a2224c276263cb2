/*
 * Builds a side-by-side comparison of two of the user's check-ins: measurement rows plus
 * before/after photo sets. When the aggregate of dated check-ins arrives, the oldest and newest
 * are requested, and each is attached as a source to its own MediatorLiveData. The shared counters
 * count and sourceCount decide when both sides have loaded, so getData can combine them. The
 * date-string overloads of getLeftCheckInData and getRightCheckInData later swap one side to
 * another date and keep the other side's last check-in. Failures, and date lists too short to
 * compare, are reported through errorLiveData.
 */
package com.seltafen.fitness.modules.checkin.viewmodel

import android.app.Application
import android.graphics.Color
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.seltafen.fitness.modules.checkin.delegate.MeasurementCardCell
import com.seltafen.fitness.modules.checkin.models.ComparePhotosModel
import com.seltafen.fitness.modules.checkin.models.ComparisonValueModel
import com.seltafen.fitness.modules.checkin.models.MeasurementModel
import com.seltafen.fitness.modules.checkin.utils.CheckInUtils
import com.seltafen.fitness.modules.checkin.utils.ComparisonDataModel
import com.seltafen.fitness.modules.checkin.utils.MeasurementUnitUtils
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.CheckInAggregateWrap
import com.seltafen.repository.components.PlanWrap
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.CheckIn
import com.seltafen.repository.toberemoved.DataSingletonHolder
import com.seltafen.repository.util.ConfigUtils
import com.seltafen.repository.util.FirestoreUtils
import com.google.firebase.firestore.DocumentReference
import java.util.Locale
import kotlinx.coroutines.launch

class CheckInComparisonViewModel(app : Application) : BaseScopeViewModel(app){

    private val dataSingletonHolder = DataSingletonHolder.getInstance()
    private val comparisonList: MutableList<Cell> = ArrayList()
    val comparisonLiveData = MediatorLiveData<ComparisonDataModel>()
    val comparisonLiveDataRightCheckIn = MediatorLiveData<ComparisonDataModel>()
    private lateinit var leftCheckInLiveData: LiveData<Resource<CheckIn>>
    private lateinit var rightCheckInLiveData: LiveData<Resource<CheckIn>>
    /**
     * Created only when getCheckInData finds an active plan. Its source callback never sets its
     * own value, so observing it serves only to keep the aggregate source active.
     */
    private var checkInAggregateLiveData: MediatorLiveData<ComparisonDataModel>? = null
    private var datesList: MutableList<String>? = null
    var checkIn: Resource<CheckInAggregateWrap>? = null
    private lateinit var leftCheckIn: CheckIn
    private lateinit var rightCheckIn: CheckIn
    /**
     * The number of check-in emissions needed before getData runs: 2 for a normal comparison, 1
     * when only the left side is fetched.
     */
    private var sourceCount = 2
    /**
     * Counts the check-ins received since the last reset. getData fires only when this equals
     * sourceCount exactly.
     */
    private var count = 0
    val errorLiveData = MutableLiveData<Boolean>()
    private var firstCheckInDate = ""
    /**
     * Read once when the view model is created. Week labels are produced only for check-ins whose
     * plan_id matches this plan's id.
     */
    private val activePlanData: PlanWrap? = PlanRepository.activePlan

    fun getCheckInAggregateData() = checkInAggregateLiveData

    fun getCheckInData() {
        viewModelScope.launch {
            if(UserRepository.getCurrentUser()?.hasActivePlan() != true) {
                errorLiveData.postValue(true)
            }
            else{
                // A fresh mediator on each call, so sources from an earlier call are not carried
                // over.
                checkInAggregateLiveData = MediatorLiveData()
                checkInAggregateLiveData?.addSource(
                    AggregateRepository.observeCheckIns()
                ) {
                    if (it.isSuccessful()) {
                        checkIn = it as Resource<CheckInAggregateWrap>
                        // The aggregate's keys are check-in dates in yyyyMMdd form. Sorting them
                        // as strings therefore also orders them by date, putting the oldest first
                        // and the newest last.
                        datesList = checkIn?.data()?.checkInAggregates?.data?.keys?.toMutableList()
                        datesList?.sort()
                        datesList?.let {
                            if(it.size > 1) {
                                firstCheckInDate = it[0]
                                // For example, keys 20230105, 20230301 and 20230112 sort so that
                                // 20230105 is shown on the left and 20230301 on the right.
                                fetchCheckInData(
                                    FirestoreUtils.getDocumentReferenceFromObject(checkIn?.data()?.checkInAggregates?.data?.get(it[0])),
                                    FirestoreUtils.getDocumentReferenceFromObject(checkIn?.data()?.checkInAggregates?.data?.get(it[it.size - 1]))
                                )
                            }
                            else if(it.size == 1) {
                                firstCheckInDate = it[0]
                                errorLiveData.postValue(true)
                            }
                            else{
                                errorLiveData.postValue(true)
                            }
                        }

                    } else {
                        errorLiveData.postValue(true)
                    }
                }
            }
        }
    }

    private fun fetchLeftCheckInOnly(leftDocReference: DocumentReference) {
        // With one source expected, the first left emission triggers getData. An empty CheckIn
        // stands in for the right side.
        sourceCount = 1
        count = 0
        rightCheckIn = CheckIn()
        getLeftCheckInData(dataSingletonHolder.getCheckInLiveData(leftDocReference))
    }

    private fun fetchCheckInData(
        leftDocReference: DocumentReference?,
        rightDocReference: DocumentReference?
    ) {
        sourceCount = 2
        // Resets the counter so that this pair's two emissions are counted from zero.
        count = 0
        if(leftDocReference == null || rightDocReference == null){
            errorLiveData.postValue(true)
        }
        else {
            val newLeftCheckInLiveData = dataSingletonHolder.getCheckInLiveData(leftDocReference)
            val newRightCheckInLiveData = dataSingletonHolder.getCheckInLiveData(rightDocReference)

            getLeftCheckInData(newLeftCheckInLiveData)
            getRightCheckInData(newRightCheckInLiveData)
        }
    }

    private fun getRightCheckInData(
        checkInLiveData: LiveData<Resource<CheckIn>>
    ) {
        // Detaches the previous right source so that its later emissions no longer update
        // rightCheckIn or count.
        if (::rightCheckInLiveData.isInitialized) {
            comparisonLiveDataRightCheckIn.removeSource(rightCheckInLiveData)
        }
        rightCheckInLiveData = checkInLiveData
        // Emissions only arrive while comparisonLiveDataRightCheckIn has an active observer, so
        // the right side loads only if the screen observes that mediator as well as
        // comparisonLiveData.
        comparisonLiveDataRightCheckIn.addSource(checkInLiveData) {
            if (it.isSuccessful() && it.data() != null) {
                rightCheckIn = it.data()
                count += 1
                if (count == sourceCount) {
                    getData()
                }
            } else {
                errorLiveData.postValue(true)
            }
        }
    }

    private fun getLeftCheckInData(checkInLiveData: LiveData<Resource<CheckIn>>) {
        // Detaches the previous left source for the same reason as on the right side.
        if (::leftCheckInLiveData.isInitialized) {
            comparisonLiveData.removeSource(leftCheckInLiveData)
        }
        leftCheckInLiveData = checkInLiveData
        comparisonLiveData.addSource(checkInLiveData) {
            if (it.isSuccessful() && it.data() != null) {
                leftCheckIn = it.data()
                count += 1
                if (count == sourceCount) {
                    getData()
                }
            } else {
                errorLiveData.postValue(true)
            }
        }
    }

    fun getData() {
        val startDate = activePlanData?.plan?.startDate
        val leftDate = DateHelper.formatDate(
            "yyyyMMdd",
            "dd MMM yyyy",
            leftCheckIn.date
        )
        var rightDate = DateHelper.formatDate(
            "yyyyMMdd",
            "dd MMM yyyy",
            rightCheckIn.date
        )
        // A right check-in without a parseable date, such as the empty one from
        // fetchLeftCheckInOnly, is shown with a dash.
        if (rightDate == null) {
            rightDate = " - "
        }
        val leftWeek = if (activePlanData?.id == leftCheckIn.plan_id) {
            CheckInUtils.getWeekNumber(startDate, leftCheckIn.tag)
        } else {
            ""
        }
        val rightWeek = if (activePlanData?.id == rightCheckIn.plan_id) {
            CheckInUtils.getWeekNumber(startDate, rightCheckIn.tag)
        } else {
            ""
        }
        parseRecyclerList(leftCheckIn, rightCheckIn)
        val beforeAfterMap = HashMap<String, ComparePhotosModel>()
        beforeAfterMap["before"] = parsePhotosList(leftCheckIn, leftWeek, leftDate)
        beforeAfterMap["after"] = parsePhotosList(rightCheckIn, rightWeek, rightDate)
        // The combined result is published only on comparisonLiveData, even when it was the right
        // side that completed the pair.
        comparisonLiveData.value = ComparisonDataModel(comparisonList, beforeAfterMap)
    }

    private fun parsePhotosList(
        checkIn: CheckIn,
        title: String?,
        date: String?
    ): ComparePhotosModel {
        val checkInPhotos = CheckInUtils.getPhotos(checkIn.date, checkIn.photos).toMutableList()
        return ComparePhotosModel(
            title?.toUpperCase(Locale.getDefault()).toString(),
            date,
            checkInPhotos,
            getMeasurementHashMap(checkIn)
        )
    }

    private fun getMeasurementHashMap(checkIn: CheckIn): HashMap<String, MeasurementModel> {
        val measurementHash = HashMap<String, MeasurementModel>()
        val measurementList =
            MeasurementUnitUtils.getMeasurablesFromObject(checkIn.measurements)
        // Keys by firestoreKey, so if two measurables share a key, the later one replaces the
        // earlier.
        for (i in 0 until measurementList.size) {
            measurementHash[measurementList[i].firestoreKey] = measurementList[i]
        }
        return measurementHash
    }

    private fun parseRecyclerList(leftCheckIn: CheckIn, rightCheckIn: CheckIn) {
        comparisonList.clear()
        val measurements = MeasurementUnitUtils.getMeasurable()
        val colorList = ConfigUtils.getComparisonColors()
        // Integer division, which requires a non-empty measurable list. With 10 measurables the
        // factor is 10, so row 0 gets alpha 30 on the left and 40 on the right, and row 1 gets 40
        // and 50.
        val factor = 100 / measurements.size
        for (i in measurements.indices) {
            val valueLeft = leftCheckIn.measurements?.get(measurements[i].firestoreKey)
            val valueRight =
                rightCheckIn.measurements?.get(measurements[i].firestoreKey)
            // A missing value counts as 0, so a row is shown only when at least one side has a
            // positive value.
            if ((valueLeft ?: 0.0) > 0 || (valueRight ?: 0.0) > 0) {
                val model = ComparisonValueModel(
                    measurements[i].firestoreKey,
                    measurements[i].displayName,
                    valueLeft,
                    valueRight,
                    measurements[i].unitType,
                    getColor(colorList[0], (i + 3) * factor),
                    getColor(colorList[1], (i + 4) * factor)
                )
                comparisonList.add(MeasurementCardCell(model))
            }
        }
    }

    fun getLeftCheckInData(date: String?) {
        if (date == null) {
            return
        }
        val leftCheckInDate: String? = DateHelper.formatDate(
            "dd MMM yyyy",
            "yyyyMMdd",
            date
        )
        val leftDocRefObject =
            leftCheckInDate?.let { checkIn?.data()?.checkInAggregates?.data?.get(leftCheckInDate) }
        if (leftCheckInDate == null || leftDocRefObject == null) {
            return
        }
        // Undoes this side's earlier contribution to count. After a full load, count drops from 2
        // to 1, and the new source's emission brings it back to 2, which reruns getData with the
        // unchanged right check-in.
        count -= 1
        // The aggregate entry for the date was found above, so its document reference is expected
        // to resolve.
        val leftDocRef = FirestoreUtils.getDocumentReferenceFromObject(leftDocRefObject)!!
        getLeftCheckInData(dataSingletonHolder.getCheckInLiveData(leftDocRef))
    }

    fun getRightCheckInData(date: String?) {
        if (date == null) {
            return
        }
        val rightCheckInDate: String? =
            DateHelper.formatDate(
                "dd MMM yyyy",
                "yyyyMMdd",
                date
            )
        val rightDocRefObject =
            rightCheckInDate?.let { checkIn?.data()?.checkInAggregates?.data?.get(it) }
        if (rightCheckInDate == null || rightDocRefObject == null) {
            return
        }
        // Mirrors the left-side adjustment so that only the new right emission is needed to
        // rebuild the comparison.
        count -= 1
        val rightDocRef = FirestoreUtils.getDocumentReferenceFromObject(rightDocRefObject)!!
        getRightCheckInData(dataSingletonHolder.getCheckInLiveData(rightDocRef))
    }

    private fun getColor(color: String, incrementPercent: Int): Int {
        // The value is rendered as two hex digits and parsed straight back, so the alpha equals
        // incrementPercent on a 0–255 scale. For example, 30 becomes 1E and then 30, about 12%
        // opacity, not 30%.
        val alpha = String.format("%02X", incrementPercent)
        val base = Color.parseColor(color)
        return Color.argb(alpha.toInt(16), Color.red(base), Color.green(base), Color.blue(base))
    }
}
