/*
 * Builds the list of overlay options offered when sharing a check-in photo comparison.
 * setPhotoMapAndGenerateCellList stores the comparison photos and appends a header, a None option,
 * and one option for each of weight and body fat for which the before photo has a measurement.
 * getOverlayList then hands that list out. Both methods share cellList, so the options exist only
 * after the setter has run.
 */
package com.seltafen.fitness.modules.checkin.viewmodel

import android.app.Application

import com.seltafen.fitness.modules.checkin.delegate.MeasurementHeaderCell
import com.seltafen.fitness.modules.checkin.delegate.ShareOverlayCell
import com.seltafen.fitness.modules.checkin.models.ComparePhotosModel
import com.seltafen.fitness.modules.checkin.models.ComparisonHeaderModel
import com.seltafen.fitness.modules.checkin.models.ShareOverlayModel
import com.seltafen.fitness.modules.checkin.utils.MeasurementUnitUtils
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.data.MeasurementViewType

class CheckInShareViewModel(val app: Application) : BaseScopeViewModel(app) {
    /**
     * Keyed by photo position. Only the before entry is read here, to decide which measurements
     * can be offered.
     */
    var photoMap = HashMap<String, ComparePhotosModel>()
    private val cellList: MutableList<Cell> = mutableListOf()

    /**
     * Appends to cellList without clearing it, so a second call adds another header and option set
     * after the first.
     */
    fun setPhotoMapAndGenerateCellList(map: HashMap<String, ComparePhotosModel>) {
        this.photoMap = map
        cellList.add(
            MeasurementHeaderCell(
                ComparisonHeaderModel(
                    app.getString(R.string.title_measurement_overlays),
                    app.getString(R.string.empty_text),
                    app.getString(R.string.empty_text)
                )
            )
        )
        cellList.add(
            ShareOverlayCell(
                ShareOverlayModel(
                    app.getString(R.string.title_none),
                    "NONE", isSelected = false,
                    isEnabled = true,
                    placeholderText = ""
                )
            )
        )

        // Only the first measurement option added starts selected, and None never does, so if the
        // before photo has neither weight nor body fat, no option is selected.
        var isFirstValueSelected = true
        val measurementList = MeasurementUnitUtils.getMeasurementsUnion(false)
        for (i in measurementList.indices) {
            // Matches on display text, so only the weight and body fat entries pass, in the order
            // the union lists them. For example, with both present, the first one listed is
            // selected and the second is not.
            if (measurementList.get(i).value.equals(MeasurementViewType.BODY_FAT.displayText) ||
                measurementList.get(i).value.equals(MeasurementViewType.WEIGHT.displayText)
            ) {
                if (photoMap["before"]?.measurementMap
                        ?.containsKey(measurementList.get(i).key) == true
                ) {
                    cellList.add(
                        ShareOverlayCell(
                            ShareOverlayModel(
                                measurementList.get(i).value,
                                measurementList.get(i).key ?: "", isFirstValueSelected,
                                isEnabled =
                                true, placeholderText = ""
                            )
                        )
                    )
                    isFirstValueSelected = false
                }
            }
        }
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    fun getOverlayList(): List<Cell> {
        return cellList
    }
}
