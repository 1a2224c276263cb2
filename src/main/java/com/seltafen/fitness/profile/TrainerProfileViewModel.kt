/*
 * Assembles the cells of a trainer profile screen in one shared mutable list, profileCells, and
 * publishes that list through trainerCellsLiveData. Four sources feed it, each through a
 * Transformations.switchMap whose callback runs only while the returned LiveData is observed. Home
 * templates rebuild the name, header, category and terms cells, page content fills in the privacy
 * and terms text, and settings insert the link cells. Because every callback edits the same list,
 * the order in which the sources emit decides which titles and texts end up in the terms cell.
 */
package com.seltafen.fitness.profile

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.seltafen.fitness.R
import com.seltafen.fitness.intro.IntroType
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.PageContentWrap
import com.seltafen.repository.components.PageSettingsWrap
import com.seltafen.repository.components.TrainerWrap
import com.seltafen.repository.core.PageRepository
import com.seltafen.repository.core.TemplatesRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.data.TemplateItem
import com.seltafen.repository.data.TemplateLayout

class TrainerProfileViewModel(val app: Application) : BaseScopeViewModel(app) {

    /**
     * Holds whatever TrainerRepository.current last emitted, so getTrainer always hands out this
     * same LiveData instance.
     */
    private val trainerLiveData = MutableLiveData<Resource<TrainerWrap>>()
    private val trainerCellsLiveData = MutableLiveData<List<Cell>>()
    private val privacyPolicyLiveData = MutableLiveData<List<Cell>>()
    private val termsConditionsLiveData = MutableLiveData<List<Cell>>()
    private val settingsLiveData = MutableLiveData<List<Cell>>()
    val trainerPics = MutableLiveData<List<TemplateItem>?>()
    /**
     * Shared, ordered cell list: name, header, categories, social links, other links, then the
     * terms and privacy cell. It is edited in place by every builder below.
     */
    val profileCells = arrayListOf<Cell>()

    init {
        getTrainer()
    }

    /**
     * Returns null when TrainerRepository.current is null. Otherwise each trainer emission is
     * re-posted into trainerLiveData.
     */
    fun getTrainer(): LiveData<Resource<TrainerWrap>>? {
        return TrainerRepository.current?.let { current ->
            Transformations.switchMap(current) {
                trainerLiveData.postValue(it)
                trainerLiveData
            }
        }
    }

    // get trainer profile
    fun getTrainerProfile(): LiveData<List<Cell>> {
        // Only the first home template is examined. An unsuccessful result leaves the cells
        // untouched, but trainerCellsLiveData is still returned.
        return Transformations.switchMap(TemplatesRepository.homeTemplates) {
            if (it.isSuccessful()) {
                val data = it.data()?.firstOrNull()
                // The about-me layout is the first layout whose type equals
                // IntroType.ABOUT_ME.value. Without one, nothing is rebuilt or posted.
                val templateLayout =
                    data?.template?.templateLayouts?.firstOrNull { it1 ->
                        it1.type == IntroType.ABOUT_ME.value
                    }
                templateLayout?.let {
                    trainerPics.postValue(templateLayout.templateItems)
                    // makeCells clears and refills profileCells before the post, so observers
                    // receive the rebuilt list.
                    makeCells(templateLayout)
                    postData()
                }
            }
            trainerCellsLiveData
        }
    }

    // get privacy policy
    fun privacyPolicy(): LiveData<List<Cell>> {
        return Transformations.switchMap(PageRepository.observePrivacyPolicy()) {
            if (it.isSuccessful()) {
                val privacyPolicy = it.data() as PageContentWrap
                // Privacy fields share the single TrainerTnCCell with the terms fields, so only
                // the first such cell is updated.
                val privacyCell = profileCells.filterIsInstance<TrainerTnCCell>().getOrNull(0)
                // The assignment lambda yields Unit, so the elvis branch appends a new cell only
                // when no TrainerTnCCell exists yet.
                privacyCell?.let { x ->
                    x.privacyTitle = privacyPolicy.pageContent.title
                    x.privacyData = privacyPolicy.pageContent.content
                } ?: profileCells.add(
                    TrainerTnCCell(
                        privacyTitle = privacyPolicy.pageContent.title,
                        privacyData = privacyPolicy.pageContent.content
                    )
                )
                postData()
            }
            privacyPolicyLiveData
        }
    }

    //get terms and conditions
    fun termsConditions(): LiveData<List<Cell>> {
        return Transformations.switchMap(PageRepository.observeTermsConditions()) {
            if (it.isSuccessful()) {
                val termsConditions = it.data() as PageContentWrap
                val tncCell = profileCells.filterIsInstance<TrainerTnCCell>().getOrNull(0)
                tncCell?.let { x ->
                    x.tncTitle = termsConditions.pageContent.title
                    x.tncData = termsConditions.pageContent.content
                } ?: profileCells.add(
                    TrainerTnCCell(
                        tncTitle = termsConditions.pageContent.title,
                        tncData = termsConditions.pageContent.content
                    )
                )
                postData()
            }
            termsConditionsLiveData
        }
    }

    // get social and other links settings data
    fun links(): LiveData<List<Cell>> {
        return Transformations.switchMap(PageRepository.observeSettings()) {
            if (it.isSuccessful()) {
                // drop previously added link cells before rebuilding them
                profileCells.removeAll { cell ->
                    cell is TrainerSocialLinksCell || cell is TrainerOtherLinkCell
                }
                // Removing the link cells first keeps repeated settings emissions from stacking
                // duplicates.
                val data = it.data() as PageSettingsWrap

                // Social links
                val socialLinks = data.pageSettings.socialLinks?.filter {
                    // A social link is kept only when both its name and its url are non-empty.
                    !it.name.isNullOrEmpty() && !it.url.isNullOrEmpty()
                }
                val socialLinksCell =
                    TrainerSocialLinksCell(socialLinks)
                // A null or filtered-empty list adds no social cell.
                if (socialLinksCell.list?.isNotEmpty() == true) {
                    val index =
                        profileCells.indexOfLast { it is TrainerCategoryCell }
                    val indexHeader =
                        profileCells.indexOfLast { it is TrainerHeaderCell }
                    // The social cell goes after the last category cell, else after the header,
                    // else at index 0. For example, in [Name, Header, Cat, Cat, TnC] the last Cat
                    // is at 3, so the cell is inserted at 4.
                    val position = if (index >= 0) index + 1 else (if (indexHeader >= 0)
                        indexHeader + 1 else 0)
                    profileCells.add(
                        position, socialLinksCell
                    )
                }

                val otherCells = arrayListOf<TrainerOtherLinkCell>()
                // Other links

                data.pageSettings.otherLinks?.filter {
                    !it.url.isNullOrEmpty()
                }?.forEach { l ->
                    otherCells.add(
                        TrainerOtherLinkCell(l.name, l.url)
                    )
                }
                // Only the final other-link cell is flagged lastItem, before insertion.
                otherCells.lastOrNull()?.lastItem = true
                if (otherCells.isNotEmpty()) {
                    // With an empty list the other links simply start it.
                    if (profileCells.isEmpty()) {
                        profileCells.addAll(0, otherCells)
                    } else {
                        val index =
                            profileCells.indexOfLast { it is TrainerSocialLinksCell }
                        val indexCategory =
                            profileCells.indexOfLast { it is TrainerCategoryCell }
                        val indexHeader =
                            profileCells.indexOfLast { it is TrainerHeaderCell }
                        // The anchor is the social cell, else the last category, else the header.
                        // With none of these, indexHeader is -1, so position + 1 inserts at 0.
                        // Continuing the earlier example, the social cell sits at 4, so the other
                        // links start at 5.
                        val position = if (index >= 0) index else (if (indexCategory >= 0)
                            indexCategory else indexHeader)

                        profileCells.addAll(position + 1, otherCells)
                    }
                }
                postData()
            }
            settingsLiveData
        }
    }

    // generate profile data cells
    private fun makeCells(templateLayout: TemplateLayout): List<Cell> {
        // Link cells come from settings, not from the template, so they are saved here and
        // re-added after the list is cleared.
        val linkCells = arrayListOf<Cell>()
        linkCells.addAll(profileCells.filterIsInstance<TrainerSocialLinksCell>())
        linkCells.addAll(profileCells.filterIsInstance<TrainerOtherLinkCell>())
        profileCells.clear()

        // Name
        profileCells.add(TrainerNameCell(name = templateLayout.name))

        // Description
        profileCells.add(
            TrainerHeaderCell(
                designation = templateLayout.designation,
                description = templateLayout.description
            )
        )

        // Trainer category
        if (templateLayout.categories?.enabled == true) {
            templateLayout.categories?.items?.forEach {
                // A category is skipped only when both its name and its description are empty. One
                // non-empty field is enough to keep it.
                if (!(it.name.isNullOrEmpty() && it.description.isNullOrEmpty())) {
                    profileCells.add(TrainerCategoryCell(it.name, it.description))
                }
            }
        }

        if (linkCells.isNotEmpty()) {
            profileCells.addAll(linkCells)
        }

        // trainer tnc and privacy policy
        val trainer = TrainerRepository.trainer
        // The rebuilt terms cell takes its titles from string resources and its texts from the
        // trainer profile, replacing any text privacyPolicy or termsConditions had filled in. With
        // no trainer, no terms cell is added.
        if (trainer != null) {
            profileCells.add(
                TrainerTnCCell(
                    tncTitle = app.getString(R.string.termsCondition),
                    tncData = trainer.trainer.profile?.termConditions,
                    privacyTitle = app.getString(R.string.privacyPolicy),
                    privacyData = trainer.trainer.profile?.privacyPolicy
                )
            )
        }

        // The returned value is profileCells itself, not a copy.
        return profileCells
    }

    /**
     * postValue delivers the profileCells reference itself, so observers see a list that later
     * callbacks keep mutating.
     */
    private fun postData() {
        trainerCellsLiveData.postValue(profileCells)
    }
}
