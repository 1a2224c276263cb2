package com.seltafen.fitness.modules.checkin.models

import java.io.Serializable

/**
 * One side of a photo comparison: its week title, its date (dd MMM yyyy), its photos in
 * front/side/back order and its measurements by Firestore key.
 */
class ComparePhotosModel(
    val title: String,
    val date: String?,
    val imageList: List<PhotoModel>,
    val measurementMap: HashMap<String, MeasurementModel>
) : Serializable
