/*
 * Holds a tracking onboarding record with the remote path and id it came from. getId and
 * getRemotePath return those values as given, and toDataObject returns the record itself.
 */
package com.seltafen.repository.components

import com.seltafen.repository.data.TrackingOnBoarding
import org.json.JSONObject

/**
 * The staff's onboarding tracking document for the user.
 */
class TrackingOnBoardingWrap(
    private val _path: String,
    private val _id: String,
    val trackingOnBoarding: TrackingOnBoarding
) : Wrap {
    override fun getId(): String = _id

    override fun getRemotePath(): String = _path

    override fun toJSON(): JSONObject = TODO("Not yet implemented")

    override fun toHashMap(): HashMap<String, Any> = TODO("Not yet implemented")

    override fun toDataObject(): Any = trackingOnBoarding
}
