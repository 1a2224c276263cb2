package com.seltafen.fitness.modules.checkin.models

import com.seltafen.repository.data.CheckIn

/**
 * One past check-in on the timeline: week and date texts, photos, measurements and the connectors
 * drawn above and below it.
 */
class CheckInDetailModel(
    val week: String?,
    val date: String?,
    val photos: List<PhotoModel>,
    val measurementValues: List<MeasurementModel>,
    var showBottomConnector: Boolean,
    val showTopConnector: Boolean,
    checkInData: CheckIn?,
    showEditButton: Boolean
) {
    val checkIn: CheckIn? = checkInData
    val canEdit: Boolean = showEditButton
}
