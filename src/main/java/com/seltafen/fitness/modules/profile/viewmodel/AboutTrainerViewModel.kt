/*
 * Builds the list of cells for a trainer's about screen, taken either from the assigned staff
 * record or from the current trainer. getTrainerProfile attaches one of two observers as a source
 * of trainerProfileCellList. On a successful resource, each observer stores the profile, publishes
 * it on trainerProfileLD, saves its name under "trainer_name" and calls parseTrainerData.
 * parseTrainerData then builds a header, social items and a footer, and generateDisplayList posts
 * them in that order. Because MediatorLiveData only listens to its sources while it is active,
 * nothing is built until the list is observed.
 */
package com.seltafen.fitness.modules.profile.viewmodel

import android.app.Application

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.seltafen.fitness.modules.profile.cell.UserProfileFooter
import com.seltafen.fitness.modules.profile.cell.aboutTrainerCell.SocialItemCell
import com.seltafen.fitness.modules.profile.cell.aboutTrainerCell.TrainerHeaderCell
import com.seltafen.fitness.modules.profile.models.ProfileFooter
import com.seltafen.fitness.modules.profile.models.TrainerProfileHeader
import com.seltafen.fitness.modules.profile.models.TrainerProfileSocialItem
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.StaffWrap
import com.seltafen.repository.components.TrainerWrap
import com.seltafen.repository.core.StaffRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.data.TrainerProfile
import com.seltafen.repository.prefs.AppPreference

class AboutTrainerViewModel(val app: Application, private val preferences: AppPreference) : BaseScopeViewModel(app) {

    /**
     * Receives values only through the sources added in getTrainerProfile, and always as
     * DataState.Success; no loading or error state is posted here.
     */
    val trainerProfileCellList: MediatorLiveData<DataState<List<Cell>>> by lazy {
        MediatorLiveData<DataState<List<Cell>>>().apply {}
    }

    /**
     * Set by whichever observer fires last; parseTrainerData checks isInitialized before reading
     * it.
     */
    private lateinit var trainerProfile: TrainerProfile

    val trainerProfileLD = MutableLiveData<TrainerProfile>()

    /**
     * When the chosen repository LiveData is null, no source is added and the list never emits.
     * Calling again with the same flag adds the same source and observer pair again, which
     * MediatorLiveData ignores.
     */
    fun getTrainerProfile(isAssignTrainer: Boolean) {
        if (isAssignTrainer) {
            StaffRepository.assignedStaffLive?.let { trainerProfileCellList.addSource(it, staffObserver) }
        } else {
            TrainerRepository.current?.let { trainerProfileCellList.addSource(it, trainerObserver) }
        }
    }

    private val trainerObserver = Observer<Resource<TrainerWrap>> {
        if (it.isSuccessful()) {
            // A null payload falls back to a TrainerWrap built reflectively through its
            // no-argument constructor, so the profile null check below decides whether anything is
            // shown.
            val result = it.data() ?: TrainerWrap::class.java.newInstance()
            val profile = result.trainer.profile
            if (profile != null) {
                trainerProfile = profile
                trainerProfileLD.value = trainerProfile
                preferences.sharedPrefs.edit().putString("trainer_name", trainerProfile.name).apply()
                parseTrainerData()
            }
        }
    }

    private val staffObserver = Observer<Resource<StaffWrap>> {
        if (it.isSuccessful()) {
            val result = it.data() ?: StaffWrap::class.java.newInstance()
            val metaMap = result.staff.meta
            if (metaMap != null) {
                // The staff meta map is keyed by the stored trainer id; with no entry for that id,
                // the previous profile and list stay as they were.
                val staffMeta = metaMap[preferences.trainerId]
                if (staffMeta != null) {
                    trainerProfile = staffMeta
                    trainerProfileLD.value = trainerProfile
                    preferences.sharedPrefs.edit().putString("trainer_name", trainerProfile.name).apply()
                    parseTrainerData()
                }
            }
        }
    }

    private fun parseTrainerData() {
        if (::trainerProfile.isInitialized) {
            // Each optional field is copied only when it is non-null, so the header keeps its own
            // defaults for missing values.
            TrainerProfileHeader().let {
                trainerProfile.description?.let { description -> it.description = description }
                trainerProfile.image?.let { image -> it.image = image }
                trainerProfile.image_data?.let { imageData -> it.imageData = imageData }
                trainerProfile.name?.let { name -> it.name = name }
                trainerProfile.about?.let { about -> it.title = about }
                val socialList = arrayListOf<TrainerProfileSocialItem>()
                trainerProfile.socialLinks?.forEach { trainerSocialData ->
                    socialList.add(TrainerProfileSocialItem(trainerSocialData.link, trainerSocialData.name))
                }
                val footer = ProfileFooter().apply {
                    // Common-app builds take both footer links from preferences; other builds take
                    // them from the trainer profile.
                    leftLink = if (preferences.isCommonApp) {
                        preferences.getTermsAndConditions()
                    } else {
                        trainerProfile.termConditions
                    }
                    rightLink = if (preferences.isCommonApp) {
                        preferences.getPrivacyPolicy()
                    } else {
                        trainerProfile.privacyPolicy
                    }
                    // A label is set only for a non-blank link, so a side with no link keeps the
                    // footer's default text.
                    if (!leftLink.isNullOrBlank()) leftText = app.resources.getString(R.string.terms_and_conditions)
                    if (!rightLink.isNullOrBlank()) rightText = app.resources.getString(R.string.privacy_policy)
                }
                generateDisplayList(it, socialList, footer)
            }
        }
    }

    private fun generateDisplayList(header: TrainerProfileHeader, socialList: List<TrainerProfileSocialItem>, footer: ProfileFooter) {
        val localList = arrayListOf<Cell>()
        localList.add(TrainerHeaderCell(header))
        // For example, items A (link and name), B (blank link) and C (link and name) give the
        // shown list [A, C]. C sits at index 1, which equals lastIndex, so C gets hasBottomMargin
        // = false.
        val shownSocialList = socialList.filter { !it.link.isNullOrBlank() && !it.name.isNullOrBlank() }
        shownSocialList.forEachIndexed { index, socialItem ->
            // Only items with both a link and a name are shown; the last one has no bottom margin
            if (!socialItem.link.isNullOrBlank() && !socialItem.name.isNullOrBlank()) {
                // The index counts only shown items, so the margin check applies to the last
                // visible item.
                localList.add(if (index == shownSocialList.lastIndex) SocialItemCell(socialItem.name!!, socialItem.link!!, hasBottomMargin = false) else SocialItemCell(socialItem.name!!, socialItem.link!!))
            }
        }
        localList.add(UserProfileFooter(footer))
        // postValue can be called from any thread; if several posts happen before the main thread
        // runs, only the last one is delivered.
        trainerProfileCellList.postValue(DataState.Success(localList))
    }
}
