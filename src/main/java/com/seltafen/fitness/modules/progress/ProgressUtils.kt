/*
 * Turns raw progress data into values and display strings for progress screens.
 * getMeasurementObject walks date keys in order and pulls one comparison field from each date's
 * map. It builds a MeasurementModel holding the latest value, the first-to-last change and the day
 * span, and getDateDifference supplies the span by parsing "yyyyMMdd" keys. The remaining helpers
 * format durations, cap or fold compliance percentages, pick status labels from trainer or app
 * config thresholds, and tint a status background. Every string lookup goes through the injected
 * Application, so Koin must be started before any call.
 */
package com.seltafen.fitness.modules.progress

import android.app.Application
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import com.seltafen.fitness.modules.checkin.models.ComparisonValueModel
import com.seltafen.fitness.modules.checkin.utils.MeasurementUnitUtils
import com.seltafen.fitness.modules.progress.model.MeasurementModel
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.getDrawableWithTheme
import com.seltafen.fitness.support.utils.getMinuteSecond
import com.seltafen.fitness.support.utils.NumberFormatter
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.data.HomeViewType
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.core.ConfigRepository
import com.seltafen.repository.core.TrainerRepository
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import org.koin.core.KoinComponent
import org.koin.core.inject

object ProgressUtils : KoinComponent {

    /**
     * Resolved lazily on first access, so an Application must already be registered with Koin.
     */
    val app by inject<Application>()

    fun getMeasurementObject(
        dates: List<String>,
        comparisonValueModel: ComparisonValueModel,
        measurementMap: HashMap<String, HashMap<String, Any>>
    ): MeasurementModel {
        val name = comparisonValueModel.name ?: app.getString(R.string.date)
        var startDate: String? = null
        var endDate = "-"
        var icon: Double? = null
        val arrayList = ArrayList<Double>()
        for (i in dates.indices) {
            (measurementMap[dates[i]]?.get(comparisonValueModel.firestoreKey))?.toString()
                ?.toDouble()?.let { dataValue ->
                    if (startDate == null) {
                        startDate = dates[i]
                    }
                    arrayList.add(dataValue)
                    endDate = dates[i]
                    // icon holds the latest reading converted by localUnit, not a drawable.
                    icon = dataValue.localUnit(comparisonValueModel.unitType.toString().toLowerCase())
                }
        }

        // With zero or one reading there is no change to report. Otherwise both ends are converted
        // by localUnit before subtracting, so readings 80.0 then 77.5 under an identity conversion
        // give formatNumber(-2.5).
        val diffTxt = if (arrayList.size <= 1) {
            "0"
        } else {
            val dGet = arrayList[arrayList.size - 1]
            val dGet0 = arrayList[0]
            val unit = comparisonValueModel.unitType.toString().toLowerCase()
            NumberFormatter.formatNumber(dGet.localUnit(unit) - dGet0.localUnit(unit))
        }

        // This branch needs at least two readings, and that guarantees startDate is non-null when
        // passed on.
        val dateDiff =
            if (arrayList.size > 1) getDateDifference(
                startDate,
                endDate
            ) else "0"

        return MeasurementModel(
            name,
            icon,
            endDate,
            dateDiff,
            diffTxt,
            5
        )
    }

    /**
     * Both keys must parse as "yyyyMMdd". The millisecond gap is truncated to whole days, so a
     * fourteen-day gap returns "14".
     */
    private fun getDateDifference(
        startDate: String?,
        endDate: String
    ): String {
        val sdf = DateHelper.getFormatter("yyyyMMdd")
        val end: Date = sdf.parse(endDate)

        val start: Date = sdf.parse(startDate)

        val result = end.time - start.time
        return TimeUnit.DAYS.convert(result, TimeUnit.MILLISECONDS).toString()
    }

    /**
     * A null display name becomes an empty string, so the list keeps one entry per measurable item
     * in the same order.
     */
    fun getSpinnerList(): List<String> {
        val arrayList = ArrayList<String>()
        for (i in MeasurementUnitUtils.getMeasurable()) {
            arrayList.add(i.displayName ?: "")
        }
        return arrayList
    }

    /**
     * Zero shows a dash, and under a minute shows a less-than-a-minute text. Otherwise
     * getMinuteSecond's output is split on colons, and two or more colons mean a leading hours
     * field.
     */
    fun getTimeString(second: Int, isFullQualifier: Boolean = false): String {

        return if (second == 0) {
            app.resources.getString(R.string.summary_dash)
        } else if (second < 60) {
            return app.resources.getString(R.string.stats_duration_less_than_min)
        } else {
            val sec = getMinuteSecond(second)
            val secArr = sec.split(":")
            val countDots = sec.count { it == ':' }
            if (countDots > 1) {
                val hr = secArr.getOrNull(0) ?: "0"
                val min = secArr.getOrNull(1) ?: "0"
                // Nonzero minutes show both units, with full or short qualifiers. Otherwise only
                // hours are shown, plural above one.
                if ((min.toIntOrNull() ?: 0) > 0) {
                    "${hr.toInt()} " + app.getString(
                        if (isFullQualifier) R.string.hr else R.string.hr_small
                    ) + " ${min.toInt()} " + app.getString(
                        if (isFullQualifier) R.string.mins else R.string.min_small
                    ) + " "
                } else {
                    "${hr.toInt()} " +
                            (if ((hr.toIntOrNull() ?: 0) > 1) app.getString(R.string.hrs) else app.getString(
                                R.string.hr
                            )) + " "
                }
            } else {
                // Without an hours field, the first segment is minutes and any seconds are
                // dropped.
                val min =
                    (secArr.getOrNull(0) ?: "0").replace("00", "0")
                "${min.toInt()} " + (if ((min.toIntOrNull() ?: 0) > 1) app.getString(R.string.mins) else app.getString(
                    R.string.min
                )) + " "
            }
        }
    }

    /**
     * Caps the value at 100 but leaves negative values unchanged.
     */
    fun checkMaxCompliance(value: Int): Int {
        return if (value > 100) 100 else value
    }

    fun checkMaxCompliance(value: Double): Double {
        return if (value > 100) 100.0 else value
    }

    fun checkZeroProgress(value: String): String {
        return if (value.equals("0")) app.getString(R.string.summary_dash) else value
    }

    /**
     * Both -1.0 and 0.0 show a dash. Anything else in the closed range 0..1 shows "1", so small
     * progress never reads as zero. Other values are rounded, so 2.5 gives "3".
     */
    fun checkZeroProgress(value: Double): String {
        return if (value == -1.0)
            app.getString(R.string.summary_dash)
        else if (value == 0.0)
            app.getString(R.string.summary_dash)
        else if (value in 0.0..1.0)
            "1"
        else value.roundToInt().toString()
    }

    fun getStatsStatusBackground(value: Int, color: String): Drawable? {
        val draw = getDrawableWithTheme(
            app,
            R.drawable.cornered_background_theme,
            R.style.Custom_View_Theme_StatusNormal
        )

        // mutate stops the tint from reaching other users of the same drawable. The color must be
        // hex digits that parseColor accepts after the "#0D" prefix, which sets a low alpha, or
        // parseColor throws.
        draw?.mutate()?.setColorFilter(
            Color.parseColor("#0D$color"),
            PorterDuff.Mode.SRC_IN
        )
        return draw
    }

    fun getStatsStatusTextColor(value: Int, type: HomeViewType): Pair<String?, String>? {
        // Trainer-specific marks take priority over app config.
        val statusConfig = TrainerRepository.trainer?.trainer?.complianceMark?.get(type.value)
            ?: ConfigRepository.appConfig?.getStatsComplianceMarkInfo(type.value)
        // Thresholds are sorted ascending and the first with value <= below wins. With thresholds
        // 50 and 80, a value of 60 gets the 80 entry, and a value above every threshold returns
        // null.
        val data = statusConfig?.filter { it.below != null }?.sortedBy { it.below ?: 0 }
        data?.forEach {
            if (value <= (it.below ?: 0)) {
                return Pair(it.label, it.color)
            }
        }
        return null
    }

    fun getProgressionDayDurationValue(duration: Int): String {
        // Durations up to 30 are shown as days, 31–91 as weeks and beyond 91 as 30-day months,
        // with the rounded count choosing the plural form. So 45 gives 6 weeks and 100 gives 3
        // months.
        return if (duration <= 30) {
            app.resources.getQuantityString(
                R.plurals.user_progress_in_days,
                duration,
                duration
            )
        } else if (duration in 31..91) {
            val week = duration / 7.0
            app.resources.getQuantityString(
                R.plurals.user_progress_in_weeks,
                week.roundToInt(),
                week.roundToInt()
            )
        } else if (duration > 91) {
            val month = duration / 30.0
            app.resources.getQuantityString(
                R.plurals.user_progress_in_months,
                month.roundToInt(),
                month.roundToInt()
            )
        } else {
            app.resources.getQuantityString(R.plurals.user_progress_in_days, duration, duration)
        }
    }

    /**
     * Fields are zero-padded, so 65 gives "01 m 05 s", 45 gives "45 s", 120 gives "02 m", and 0
     * gives "00 s".
     */
    fun getProgressMinSecString(seconds: Int): String {
        var min = (seconds / 60).toString()
        var sec = (seconds % 60).toString()
        if (min.length == 1)
            min = "0$min"
        if (sec.length == 1)
            sec = "0$sec"
        return if (min == "00") "$sec s"
        else if (sec == "00") "$min m"
        else "$min m $sec s"
    }

    /**
     * Values over 100 fold back downward, so 130 becomes 70, and 200 or more becomes 0. Values up
     * to 100 pass through unchanged, negatives included.
     */
    fun parabolicCompliance(value: Double): Double {
        return when {
            value >= 200 -> 0.0
            value > 100 -> 100 - (value.rem(100))
            else -> value
        }
    }
}
