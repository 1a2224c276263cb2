/*
 * Builds the cell list for a plan detail screen from a repository pack. getPackDetails stores the
 * deep-link flag and attaches the pack LiveData to packDetailsCell. packObserver then either
 * builds header, bullet and purchase cells or posts a Failure. Price options are filtered by the
 * trainer's plan type or by the deep-link override, then by the user's zero-cost rule, and may be
 * narrowed to in-app options and sorted.
 */
package com.seltafen.fitness.modules.purchase.viewmodel

import android.app.Application
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.seltafen.fitness.modules.purchase.cell.PlanBulletInfoCell
import com.seltafen.fitness.modules.purchase.cell.PlanHeaderImageCell
import com.seltafen.fitness.modules.purchase.cell.PlanHeaderInfoCell
import com.seltafen.fitness.modules.purchase.cell.PlanOptionsCell
import com.seltafen.fitness.modules.purchase.cell.PlanPurchaseCell
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.PackWrap
import com.seltafen.repository.core.PackRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.PackFilter

class PlanDetailViewModel(val app: Application) : BaseScopeViewModel(app) {

    /**
     * Read while building the option list, so it must be set before the pack data arrives.
     */
    var isFromDeepLink = false

    val packDetailsCell: MediatorLiveData<DataState<List<Cell>>> by lazy { MediatorLiveData<DataState<List<Cell>>>() }

    private val packObserver = Observer<Resource<PackWrap>> {
        if (it.isSuccessful) {
            createPackCellList(it.data())
        } else {
            packDetailsCell.postValue(
                DataState.Failure(
                    -1, app.resources.getString(R.string.planNotAvailableTitle),
                    mapOf()
                )
            )
        }
    }

    fun getPackDetails(packPath: String, isFromDeepLink: Boolean = false) {
        this.isFromDeepLink = isFromDeepLink
        // When the repository returns null, no source is added and nothing is ever posted.
        PackRepository.getPackLive(packPath)?.let { liveData ->
            packDetailsCell.addSource(liveData, packObserver)
        }
    }

    private fun createPackCellList(data: PackWrap?) {
        // Null pack data posts nothing, so observers keep their previous state.
        data?.let { packWrap ->

            val list = mutableListOf<Cell>()
            packWrap.pack.image?.let { list.add(PlanHeaderImageCell(it)) }
            list.add(
                PlanHeaderInfoCell(
                    packWrap.pack.titleLocalized ?: "",
                    packWrap.pack.descriptionLocalized ?: ""
                )
            )

            // Bullet sections are added only for non-empty lists, which avoids empty headings.
            if (packWrap.pack.planIncludesLocalized?.isNotEmpty() == true) {
                list.add(
                    PlanBulletInfoCell(
                        app.resources.getString(R.string.planIncludesTitle),
                        packWrap.pack.planIncludesLocalized ?: emptyList(),
                        false
                    )
                )
            }

            if (packWrap.pack.howItWorksLocalized?.isNotEmpty() == true) {
                list.add(
                    PlanBulletInfoCell(
                        app.resources.getString(R.string.howItWorksTitle),
                        packWrap.pack.howItWorksLocalized ?: emptyList()
                    )
                )
            }

            // With no trainer or plan type the key is empty, which falls to the last branch and
            // keeps only in-app options.
            var filterKey = TrainerRepository.trainer?.trainer?.enablePlanType ?: ""
            // Deep links always show the non in-app purchase options
            if (isFromDeepLink) {
                filterKey = PackFilter.NON_IAP.filter
            }

            // ALL keeps enabled options. VID_ONLY keeps active options when the pack has a video
            // call, plus in-app ones. NON_IAP keeps enabled options without a Play product id.
            val priceOptions = packWrap.pack.price_opts.filter { option ->
                if (filterKey == PackFilter.ALL.filter) {
                    option.isEnabled
                } else if (filterKey== PackFilter.VID_ONLY.filter) {
                    (option.active() && packWrap.pack.videoCall != null)
                            || option.isInAppPurchaseEnabled()
                } else if(filterKey == PackFilter.NON_IAP.filter) {
                    option.isEnabled && option.playProductId().isEmpty()
                }else{
                    option.isInAppPurchaseEnabled()
                }
            }.filter {
                val currentUser = UserRepository.getCurrentUser()
                // When the current user has noZeroCostBuy, options whose effective price is 0.0
                // are dropped. For example, a discounted option with discountedPrice 0.0 is
                // removed, while one with price 10.0 and no discount stays. Other users keep every
                // option.
                !(currentUser != null && currentUser.user != null && currentUser.user?.noZeroCostBuy == true)
                        || (!it.isDiscountEnabled && it.price() != 0.0)
                        || (it.isDiscountEnabled && it.discountedPrice() != 0.0)
            }.toMutableList()

            // Outside deep links, if even one in-app option survives, every non-in-app option is
            // removed.
            if (!isFromDeepLink && priceOptions.any { it.isInAppPurchaseEnabled() }) {
                priceOptions.retainAll { it.isInAppPurchaseEnabled() }
            }

            if (packWrap.shouldInferBestValue() && priceOptions.size > 1) {
                // Sorted ascending by day price, so the cheapest per day comes first.
                priceOptions.sortBy { it.dayPrice() }
            }

            // All remaining options go into one purchase cell, each wrapped in its own option
            // cell.
            list.add(
                PlanPurchaseCell(
                    packWrap, priceOptions.map { price_opt ->
                        PlanOptionsCell(packWrap, price_opt, null)
                    }
                )
            )

            // postValue lets this run off the main thread; the value is delivered later on it.
            packDetailsCell.postValue(DataState.Success(data = list))
        }
    }

}
