/*
 * Profile helpers that need the injected Application. One builds the local path for a profile
 * image file. The others map between stored unit-system values and their localized display
 * strings. The two mapping functions reverse each other for the four known values. Both fall back
 * to metric for anything else, so an unknown stored value shows as metric and is saved back as the
 * metric value.
 */
package com.seltafen.fitness.modules.profile.utils

import android.app.Application
import android.os.Environment

import com.seltafen.fitness.modules.profile.enums.UnitSystemEnum
import com.seltafen.fitness.ui.R

import java.io.File

import org.koin.core.KoinComponent
import org.koin.core.inject

object UserProfileUtils : KoinComponent {

    val app by inject<Application>()

    fun getLocalFilePath(fileName: String): String {
        val external = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        var path = "${external!!.absolutePath}${File.separator}profileImage"
        val file = File(path)
        // Creates the profileImage folder and any missing parents on first use. Only the path is
        // returned and the file itself is not created, so "a.jpg" gives
        // ".../Pictures/profileImage/a.jpg".
        if (!file.exists()) file.mkdirs()
        path = File(file, fileName).absolutePath
        return path
    }

    /**
     * Return a display string for selected unit
     */
    fun getDisplayTextForSelectedUnit(selectedUnitScheme: String): String {
        val text =
            when (selectedUnitScheme) {
                UnitSystemEnum.METRIC.value -> R.string.metric
                UnitSystemEnum.IMPERIAL_UK.value -> R.string.imperial
                UnitSystemEnum.IMPERIAL_US.value -> R.string.imperial_us
                UnitSystemEnum.CUSTOM.value -> R.string.custom_unit
                else -> R.string.metric
            }
        return app.resources.getString(text)
    }

    /**
     * Return a unit for display text
     */
    fun getUnitForSelectedDisplayText(displayUnit: String): String {
        // Each branch is compared with the string for the current locale, so text saved under
        // another locale falls through to metric.
        return when (displayUnit) {
            app.resources.getString(R.string.metric) -> UnitSystemEnum.METRIC.value
            app.resources.getString(R.string.imperial) -> UnitSystemEnum.IMPERIAL_UK.value
            app.resources.getString(R.string.imperial_us) -> UnitSystemEnum.IMPERIAL_US.value
            app.resources.getString(R.string.custom_unit) -> UnitSystemEnum.CUSTOM.value
            else -> UnitSystemEnum.METRIC.value
        }
    }
}
