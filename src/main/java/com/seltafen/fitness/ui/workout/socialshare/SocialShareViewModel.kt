package com.seltafen.fitness.ui.workout.socialshare

import android.app.Application
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.fitness.ui.workout.BaseWorkoutViewModel
import com.seltafen.repository.prefs.AppPreference
import java.io.File

/**
 * Shared by the share screen and its fragment: removes the selfie once it is no longer needed.
 */
class SocialShareViewModel(app: Application, appPreference: AppPreference) :
    BaseWorkoutViewModel(app, appPreference) {

    fun deleteFile(path: String) {
        FileUtils.deleteFile(File(path))
    }
}
