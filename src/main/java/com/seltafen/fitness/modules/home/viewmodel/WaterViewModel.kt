/*
 * Tracks water intake for one selected day: it loads that day's water document, turns its logs
 * into list cells, pairs them with a daily goal, and publishes the result through waterLiveData.
 * Callers set the selected date and week id first, then call getWaterDetails. That call registers
 * up to three LiveData sources, and each observer re-emits only once both the cell list and a
 * non-negative goal exist. Entries are added, quick-added and removed through use cases, and a day
 * with no document gets a new one while other days append to waterDocumentId. Settings edits write
 * glass size and goal into the user's defaults, and times move between Firestore Timestamps and
 * 12-hour strings on the selected date.
 */
package com.seltafen.fitness.modules.home.viewmodel

import android.app.Application
import android.text.InputType
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.seltafen.fitness.modules.home.cell.homeActivity.AddWaterCell
import com.seltafen.fitness.modules.home.cell.homeActivity.WaterHomeListCell
import com.seltafen.fitness.modules.home.model.WaterEntryData
import com.seltafen.fitness.modules.home.userCases.AddWaterUseCase
import com.seltafen.fitness.modules.home.userCases.InitialWaterUpdateUseCase
import com.seltafen.fitness.modules.home.userCases.RemoveWaterUseCase
import com.seltafen.fitness.modules.home.userCases.UpdateDefaultVolumeUseCase
import com.seltafen.fitness.modules.home.userCases.UpdateWaterTotalUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.extension.roundTo
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.PlanWrap
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.components.serverUnit
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.components.WeekWrap
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.core.WeekRepository
import com.seltafen.repository.data.Logs
import com.seltafen.repository.data.Water
import com.seltafen.repository.data.Week
import com.seltafen.repository.toberemoved.DataSingletonHolder
import com.seltafen.repository.util.FirestoreUtils
import com.google.firebase.Timestamp
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * The use cases arrive through the constructor. The private function updateWaterTotal shares its
 * name with the use-case property: calls with an Int argument reach the function, while
 * updateWaterTotal.execute reaches the use case.
 */
class WaterViewModel(
    val app: Application,
    private val addWaterUseCase: AddWaterUseCase,
    private val initialWaterUpdateUseCase: InitialWaterUpdateUseCase,
    private val removeWaterUseCase: RemoveWaterUseCase,
    private val updateWaterTotal: UpdateWaterTotalUseCase,
    private val updateDefaultVolume: UpdateDefaultVolumeUseCase
) : BaseScopeViewModel(app) {

    private val dataSingletonHolder = DataSingletonHolder.getInstance()
    lateinit var unitType: String
    lateinit var logsList: ArrayList<Logs>
    /**
     * Stays null until the day's water source first fires, and every observer checks it before
     * emitting, so nothing is published before the logs are known.
     */
    private var cellList: MutableList<Cell>? = null
    lateinit var waterDocList: List<Water>
    /**
     * avlWater is the sum of the day's logs with each value truncated, maxWater is the goal, and
     * waterCellList holds one cell per log in stored order.
     */
    data class WaterDataResource(var avlWater: Long, var maxWater: Double, var waterCellList: List<Cell>)
    private val waterLiveData : MediatorLiveData<WaterDataResource> = MediatorLiveData()
    private val waterDefaultData : MediatorLiveData<Week> = MediatorLiveData()
    private var removeWaterLiveData : MediatorLiveData<Boolean> = MediatorLiveData()
    /**
     * Size of one glass, used by quick add; it is replaced by the user's stored glass volume when
     * userObserver sees a Number there.
     */
    var volume: Double = 250.0
    /**
     * -1.0 means no goal is known yet; emissions in getWaterDetails and userObserver wait until
     * this is zero or more.
     */
    var maximumWater: Double = -1.0
    /**
     * Taken from the week; when true, the plan's goal is not overridden by the user default and
     * the daily goal cell is read-only.
     */
    var waterRequired: Boolean = false
    /**
     * -1.0 means the user never entered a goal; once set, it is written again on every later
     * settings save.
     */
    private var dailyGoal: Double = -1.0
    private var defaultData: HashMap<String, HashMap<String, Any>>? = null
    /**
     * Points at one log inside an existing document, and is used both to append and to remove an
     * entry.
     */
    data class DocumentLogs(
            var documentId: String,
            var logs: Logs
    )

    /**
     * Payload that creates the day's document when none exists yet, carrying the first log, the
     * type text and the plan id.
     */
    data class InitialWaterDataResource(
            var date: String,
            var logs: ArrayList<Logs>,
            var type: String,
            var plan_id: String
    )

    private var TIME_TEXT = "Time"
    private var WATER_INTAKE = "Water Intake"
    /**
     * Empty until a saved document is seen; appends and removals target this id.
     */
    var waterDocumentId = ""
    var dateFormatWithSeconds = "yyyy-MM-dd HH:mm:ss aaa"
    var dateFormat = "yyyy-MM-dd HH:mm aaa"
    var sourceDateFormat = "yyyyMMdd"
    var targetDateFormat = "yyyy-MM-dd"
    var timeWithSeconds = "HH:mm:ss aaa"
    /**
     * Expected in yyyyMMdd form (sourceDateFormat); it also keys the total written by
     * updateWaterTotal.
     */
    private var selectedDate = ""
    private var glassQty : Double = 0.0
    private var weekId = ""
    /**
     * Last computed sum of the day's logs, reused by the week and user observers when they
     * re-emit.
     */
    var waterTotalSum: Long = 0

    init {
        // Turns the remove use case's result into a plain success flag for
        // getWaterRemovedResponse.
        removeWaterLiveData.addSource(removeWaterUseCase.resultLiveData) { result ->
            if (result.isSuccessful()) {
                removeWaterLiveData.postValue(true)
            } else {
                removeWaterLiveData.postValue(false)
            }
        }
        // Like any MediatorLiveData source, this runs only while waterDefaultData has an active
        // observer.
        waterDefaultData.addSource(UserRepository.getCurrent()) {
            // The cast needs the stored defaultWater volume to be a Double.
            if (!waterRequired && UserRepository.getCurrentUser()?.user?.defaults?.get("defaultWater") != null) maximumWater = UserRepository.getCurrentUser()?.user?.defaults?.get("defaultWater")?.get("volume") as Double
            cellList?.let {
                waterLiveData.value = WaterDataResource(waterTotalSum, maximumWater, it)
                updateWaterTotal(waterTotalSum.toInt())
            }
        }
    }

    private val WATER_TEXT = "water"
    private val DAILY_GOAL = "Daily Goal"
    private val ONE_GLASS = "1 Glass"
    private val TOTAL_TEXT = "total"

    fun getWaterLiveData(): LiveData<WaterDataResource> {
        return waterLiveData
    }

    fun getWaterDefaultData() : MediatorLiveData<Week> {
        return waterDefaultData
    }


    /**
     * Each value is truncated before adding, so logs of 250.7 and 100.5 give 250 + 100 = 350;
     * every log needs a non-null value.
     */
    private fun getWaterTotal(listWater: java.util.ArrayList<Logs>): Long {
        var sum: Long = 0
        for (i in listWater.indices) {
            sum += listWater[i].value!!.toLong()
        }
        return sum
    }

    fun getWaterDetails() {

        // Once a value has been published, later calls return without registering the sources
        // again.
        if (waterLiveData.value != null) return

        // The source depends on selectedDate, so setSelectedDate must come first.
        waterLiveData.addSource(dataSingletonHolder.getWaterLiveData(selectedDate)) {
            waterDocList = it?.data() ?: ArrayList()
            if (waterDocList.isNotEmpty()) {
                //in case of already saved
                val water = it?.data()?.get(0)

                // Only the first document of the result is used for the id, the cells and the
                // total.
                waterDocumentId = it?.data()?.get(0)?.documentId.toString()
                water?.let { item ->
                    cellList = ArrayList()
                    logsList = item.logs ?: ArrayList()
                    //to show last index cell at last
                    var isEndingIndex = false
                    for (i in 0 until logsList.size) {
                        if(i == logsList.size-1) {
                            isEndingIndex = true
                        }
                        val value = logsList.get(i)?.value
                        val time = logsList.get(i)?.time ?: Timestamp::class.java.newInstance()
                        val timeInSpl = getConvertedTime(time)
                        // Seconds and nanoseconds go into the entry so that a later removal can
                        // rebuild the exact Timestamp.
                        val nanoSeconds = water.logs?.get(i)?.time?.nanoseconds
                        val seconds = water.logs?.get(i)?.time?.seconds
                        val waterData = WaterEntryData(value, timeInSpl, nanoSeconds, seconds)
                        cellList!!.add(WaterHomeListCell(waterData,isEndingIndex))
                    }
                }
                waterTotalSum = getWaterTotal(water?.logs ?: ArrayList())
                // With no goal yet, the cells wait here and are published by weekObserver or
                // userObserver.
                if (maximumWater >= 0 ) {
                    waterLiveData.setValue(WaterDataResource(waterTotalSum, maximumWater, cellList!!))
                    updateWaterTotal(waterTotalSum.toInt())
                }
            } else {
                // An empty day still gets an empty cell list, so later observers can publish a
                // zero total.
                cellList = ArrayList()
                if (maximumWater >= 0 ) waterLiveData.value = WaterDataResource(0,maximumWater,cellList!!)
            }
        }

        // The plain let also runs when the plan wrap is null, and the local weekId shadows the
        // field and holds the week document reference.
        PlanRepository.getActivePlanWrap()?.documentOfCollection(PlanWrap.SubCollections.WEEKS , weekId).let {
            val weekId = FirestoreUtils.toDocRef(it)
            weekId?.let {
                waterLiveData.addSource(WeekRepository.get(it.path), weekObserver)
            }
        }
        // Picks up the stored glass size and re-emits whenever the current user changes.
        waterLiveData.addSource(UserRepository.getCurrent(), userObserver)
    }

    fun saveWaterValuesToFirestore(time: Timestamp, amount: Double) {
        addWaterUseCase.execute(DocumentLogs(waterDocumentId, Logs(time, amount)))
    }

    private fun saveInitialValuesToFirestore(time: Timestamp, amount: Double, date:String) {
        // Nothing is saved when the user has no active plan id.
        UserRepository.getCurrentUser()?.user?.aplan?.let { aplan ->
            val consumption = InitialWaterDataResource(date,arrayListOf(Logs(time, amount)), WATER_TEXT, aplan)
            initialWaterUpdateUseCase.execute(consumption)
        }
    }

    /**
     * The time is read in the device's default zone and nanoseconds are dropped. Hours 13 to 23
     * lose 12 and get pm, 12 stays 12 with pm, and 0 to 11 keep their value with am; for example
     * "15:07" becomes 3 and 7 through roundTo(2), then "pm".
     */
    private fun getConvertedTime(time: Timestamp): String {
        var calender = Calendar.getInstance(Locale.getDefault())
        calender.timeInMillis = time.seconds*1000
        val sd = android.text.format.DateFormat.format("HH:mm", calender).toString()
        val hours = sd.split(":")[0]
        val minutes = sd.split(":")[1]
        return if (hours.toInt() >= 12){
            "${(if (hours.toInt() > 12) hours.toInt() - 12 else 12).roundTo(2)}:${minutes.toInt().roundTo(2)} pm"
        }
        else {
            "${hours.toInt().roundTo(2)}:${minutes.toInt().roundTo(2)} am"
        }
    }

    /**
     * A total of 750 on selectedDate D is sent as {D: {"total": 750}}.
     */
    private fun updateWaterTotal(total:Int) {
        val w = HashMap<String, Any>()
        w[TOTAL_TEXT] = total
        val leg = HashMap<String, Any>()
        leg[selectedDate] = w
        updateWaterTotal.execute(leg)
    }

    fun removeElement(timestamp: Timestamp, value: String) {
        // The value must parse as a Double; the outcome arrives through getWaterRemovedResponse.
        val consumption = DocumentLogs(waterDocumentId, Logs(timestamp, value.toDouble()))
        removeWaterUseCase.execute(consumption)
    }

    fun getWaterRemovedResponse(): LiveData<Boolean> {
        return removeWaterLiveData
    }

    fun addWater(list: List<Cell>? = null, quickAdd: Boolean = false) {
        // Covers adds made before the water source has fired, which are then treated as the day's
        // first entry.
        if (!::waterDocList.isInitialized) waterDocList = ArrayList()
        if (quickAdd){
            // Quick add logs one glass (volume) at the current clock time with seconds.
            if (waterDocList.isEmpty()) {
                //in case of 0 consumed previous
                saveInitialValuesToFirestore(getTimeStampFromTime(getCurrentTime(), true), volume, selectedDate)
            } else {
                saveWaterValuesToFirestore(getTimeStampFromTime(getCurrentTime(), true), volume)
            }
        } else {
            var currentWaterInTimeStamp: Timestamp? = null
            var waterValue = 0.0

            list.orEmpty().forEach { element ->
                val cell = element as AddWaterCell
                when (cell.key) {
                    WATER_INTAKE -> {
                        // The entered amount is converted from the displayed unit to the stored
                        // unit.
                        waterValue = (cell.value as String).toDouble().serverUnit(WATER_TEXT)
                    }
                    TIME_TEXT -> {
                        currentWaterInTimeStamp = getTimeStampFromTime(cell.value as String)
                    }
                }
            }

            // Nothing is saved without a time cell; without an intake cell, 0.0 is saved.
            currentWaterInTimeStamp?.let { time ->
                if (waterDocList.isEmpty()) {
                    saveInitialValuesToFirestore(time, waterValue, selectedDate)
                } else {
                    saveWaterValuesToFirestore(time, waterValue)
                }
            }
        }
    }

    fun getWaterSettingList(): List<Cell> {
        val cells = mutableListOf<Cell>()
        // The goal is shown when the week requires water or the user has a default goal, and it
        // can be edited only when the week does not require it.
        if (waterRequired || UserRepository.getCurrentUser()?.user?.defaults?.get("defaultWater") != null) {
            val cell = AddWaterCell(DAILY_GOAL, app.getString(R.string.dailyGoal),
                    maximumWater.toString(), "--",WATER_TEXT.localUnit(),inputType = 2,etEnabled = !waterRequired)
            cells.add(cell)
        } else {
            val cell = AddWaterCell(DAILY_GOAL, app.getString(R.string.dailyGoal),
                    "", "--",WATER_TEXT.localUnit(),inputType = 2, etEnabled = !waterRequired)
            cells.add(cell)
        }

        // The glass cell shows the current volume.
        val oneGlassCell = AddWaterCell(ONE_GLASS, app.getString(R.string.oneGlass),
                volume.toString(), "--",WATER_TEXT.localUnit(),inputType = 2,isEditIcon = true)
        cells.add(oneGlassCell)

        return cells
    }

    fun addWaterList(time:String): List<Cell> {
        val cells = mutableListOf<Cell>()
        // The time is fixed here, and only the intake can be edited.
        val dateCell = AddWaterCell(TIME_TEXT, app.getString(R.string.time), time, "",
                inputType = 2, etEnabled = false, hasEdit = false)
        cells.add(dateCell)

        val lblWaterIntake = AddWaterCell(WATER_INTAKE,app.getString(R.string.waterIntake),
                 "", "0", WATER_TEXT.localUnit(),inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                hasEdit = true, isEditIcon = true)
        cells.add(lblWaterIntake)
        return cells
    }

    /**
     * Reads the settings cells, saves the glass size, and saves the goal when one has been
     * entered.
     */
    fun updateSingleGlassVolume(cellList: List<Cell>) {
        cellList.forEach { element ->
            val cell = element as AddWaterCell
            if (cell.key == ONE_GLASS) {
                // Without a ONE_GLASS cell, glassQty keeps its previous value (0.0 at first), and
                // that value is still saved.
                glassQty = (cell.value as String).toDouble().serverUnit(WATER_TEXT)
            } else if (cell.key == DAILY_GOAL && cell.etEnabled) {
                // Text that does not parse keeps the previous dailyGoal.
                dailyGoal = (cell.value as String).toDoubleOrNull()?.serverUnit(WATER_TEXT) ?: dailyGoal
            }
        }
        // Sent as {"defaults": {"glass": {"volume": glassQty}}}.
        val w = HashMap<String, Any>()
        w["volume"] = glassQty
        val leg = HashMap<String, Any>()
        leg["glass"] = w
        val default = HashMap<String, Any>()
        default["defaults"] = leg

        volume = glassQty
        updateDefaultVolume.execute(default)

        // Marks the goal as user-entered so it is kept apart from the plan's value.
        if(dailyGoal != -1.0) {
            val data = HashMap<String, Any>()
            data["volume"]  = dailyGoal
            data["isUserAdded"] = true
            val dailyGoalData = HashMap<String, Any>()
            dailyGoalData["defaultWater"]  = data

            val defaultData = HashMap<String, Any>()
            defaultData["defaults"]  = dailyGoalData
            updateDefaultVolume.execute(defaultData)

            maximumWater = dailyGoal
            // Changes the current value in place without emitting, so observers see the new goal
            // only on the next emission.
            waterLiveData.value?.maxWater = maximumWater
        }
    }

    /**
     * On success, the goal comes from the week's water value, or 0.0 if there is none, so
     * emissions are unblocked; failures change nothing.
     */
    private val weekObserver = Observer<Resource<WeekWrap?>> {
        if (it.isSuccessful()) {
            val water = it.data()?.week?.water
            maximumWater = water?.value?.toDouble() ?: 0.0
            waterRequired = water?.required ?: false
            // A user default replaces the plan's goal only when the week does not require it.
            if (!waterRequired && UserRepository.getCurrentUser()?.user?.defaults?.get("defaultWater") != null) maximumWater = UserRepository.getCurrentUser()?.user?.defaults?.get("defaultWater")?.get("volume") as Double
            cellList?.let {
                waterLiveData.value = WaterDataResource(waterTotalSum, maximumWater, it)
                updateWaterTotal(waterTotalSum.toInt())
            }
        }
    }

    /**
     * Updates the glass size from the user's defaults and re-emits once the goal and cells are
     * known.
     */
    private val userObserver = Observer<Resource<UserWrap?>> {
        if (it.isSuccessful()) {
            defaultData = it?.data()?.user?.defaults
            defaultData?.let {
                val glassValues = it["glass"]
                val volume = glassValues?.get("volume")
                // A missing or non-numeric volume leaves the current glass size unchanged.
                if(volume is Number){
                    this.volume = volume.toDouble()
                }
            }
            if (maximumWater >= 0 ) {
                cellList?.let {
                    waterLiveData.value = WaterDataResource(waterTotalSum, maximumWater, it)
                    updateWaterTotal(waterTotalSum.toInt())
                }
            }
        }
    }

    /**
     * Builds a Timestamp on selectedDate at the given time; if parsing fails, the current moment
     * is used.
     */
    fun getTimeStampFromTime(date: String?, withSeconds: Boolean = false) : Timestamp {
        var timeStamp: Date? = null
        var dateStr = date
        val simpleDateFormat: SimpleDateFormat
        // This path skips the 12-hour conversion, so its input must already carry a 24-hour hour,
        // as getCurrentTime gives.
        if (withSeconds) {
            simpleDateFormat = SimpleDateFormat(dateFormatWithSeconds, Locale.getDefault())
        } else {
            // Turns a 12-hour time into 24-hour form before parsing: "03:15 pm" takes "03",
            // adds 12 and becomes "15:15 pm", and "12:30 am" becomes "00:30 am". The time must
            // start with a two-digit hour.
            if (date != null && date.takeLast(2) == "pm") {
                val firstTwoValue = date.take(2)
                val hourValue = date.take(2).toInt().let { if (it < 12) it + 12 else it }
                dateStr = date.replaceFirst(firstTwoValue, hourValue.toString())
            } else if (date != null && date.takeLast(2) == "am" && date.take(2) == "12") {
                dateStr = date.replaceFirst("12", "00")
            }
            simpleDateFormat = SimpleDateFormat(dateFormat, Locale.getDefault())
        }

        try {
           // selectedDate goes from yyyyMMdd to yyyy-MM-dd and is joined to the time with a space
           // before parsing in the default zone.
           timeStamp = simpleDateFormat.parse(DateHelper.formatDate(sourceDateFormat,targetDateFormat,selectedDate) + " " + dateStr)
       } catch (e: Exception) {
            //error in parsing
       }

       return Timestamp(timeStamp ?: Date())
    }

    fun getCurrentTime(): String {
        // The clock is read in GMT+5:30 and formatted as a 24-hour hour plus an am/pm marker,
        // while getTimeStampFromTime parses it in the default zone.
        val current = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30")).time
        val simpleDateFormat = SimpleDateFormat(timeWithSeconds,Locale.getDefault())
        return simpleDateFormat.format(current)
    }

    /**
     * Returns the time parsed from the last TIME_TEXT cell (null if none) and the raw, unconverted
     * intake text ("" if none).
     */
    fun getTimeAndWater(items: List<Cell>): Pair<Timestamp?,String?> {
        var currentWaterInTimeStamp: Timestamp? = null
        var waterValue: String? = ""

        items.forEach Loop@{ element ->
            val cell = element as AddWaterCell
            when (cell.key) {
                TIME_TEXT -> {
                    currentWaterInTimeStamp = getTimeStampFromTime(cell.value as String)
                }
                WATER_INTAKE -> {
                    waterValue = cell.value.toString()
                    // return@Loop only ends this element's lambda, so iteration goes on and a
                    // later intake cell would replace the value.
                    return@Loop
                }
            }
        }

        return Pair(currentWaterInTimeStamp,waterValue)
    }

    /**
     * Must be called before getWaterDetails and before any time parsing, since both read
     * selectedDate.
     */
    fun setSelectedDate(selectedDate:String) {
        this.selectedDate = selectedDate
    }

    fun setWorkoutWeekId(weekId:String) {
        this.weekId = weekId
    }

    fun getTitleDate(): String {
        return DateHelper.getFormattedDate(selectedDate,app.getString(R.string.today),app.getString(R.string.yesterday))
    }

    /**
     * The current clock time with seconds, placed on the selected day.
     */
    fun getWaterAssignedDate(): Timestamp {
        return getTimeStampFromTime(getCurrentTime(),true)
    }

    /**
     * Returns the intake in the stored unit, or 0.0 when no intake cell is present; it never
     * returns null.
     */
    fun getSavedWaterVolume(list: List<Cell>?): Double? {
        var volume = 0.0
        list.orEmpty().forEach Loop@{ element ->
            val cell = element as AddWaterCell
            when (cell.key) {
                TIME_TEXT -> {
                    getTimeStampFromTime(cell.value as String)
                }
                WATER_INTAKE -> {
                    volume = (cell.value as String).toDouble().serverUnit(WATER_TEXT)
                    return@Loop
                }
            }
        }

        return volume
    }

    fun logAnalyticEvent(header: String, eventName: String, eventValue : String) {
        // Runs in viewModelScope, so logging is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            logAnalyticEventBlock(header, eventName, eventValue)
        }
    }
}
