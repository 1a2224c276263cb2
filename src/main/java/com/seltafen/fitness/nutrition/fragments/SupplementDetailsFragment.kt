/*
 * Shows one supplement's details as a scrolling list of cells and lets the user open its purchase
 * link in a browser. During view setup, the supplement id from the fragment arguments goes to the
 * view model. Each result it emits clears and refills one shared cell list, which the adapter
 * displays and a scroll listener inspects. Scrolling past the top cells shows the header text in a
 * strip and recolours the back button. The Buy Now button opens whatever link the latest result
 * stored.
 */
package com.seltafen.fitness.nutrition.fragments

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.URLUtil
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.base.BaseFitbudFragment
import com.seltafen.fitness.modules.nutrition.FoodDetailHeaderCell
import com.seltafen.fitness.nutrition.IngredientsContentCell
import com.seltafen.fitness.nutrition.MediaCell
import com.seltafen.fitness.nutrition.NutritionInfoCell
import com.seltafen.fitness.nutrition.UnorderedPointDetailsCell
import com.seltafen.fitness.nutrition.adapters.SupplementDetailsAdapter
import com.seltafen.fitness.nutrition.vms.SupplementDetailsViewModel
import com.seltafen.fitness.support.extension.getColorFromRes
import com.seltafen.fitness.support.model.layoutModels.TitleModel
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.layoutCells.TitleCell
import com.seltafen.fitness.ui.enums.MediaEnums
import com.seltafen.repository.components.FoodRecipeWrap
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.data.Ingredients
import com.seltafen.repository.data.Macros
import com.seltafen.repository.data.Recipe
import com.seltafen.repository.toberemoved.TAGS
import org.koin.android.ext.android.inject

class SupplementDetailsFragment : BaseFitbudFragment<SupplementDetailsViewModel>() {
    /**
     * Resolved lazily by Koin on first access.
     */
    override val viewModel: SupplementDetailsViewModel by inject()
    /**
     * Set from each result's link, and an empty string when the recipe has none; stays null until
     * the first result arrives, and a click before then does nothing.
     */
    private var buySupplementUrl: String? = null
    private lateinit var supplementDetailsAdapter: SupplementDetailsAdapter

    companion object {
        /**
         * The id is stored under SUPPLEMENT_ID because viewInitialization reads it back with a
         * non-null assertion, so creating the fragment without this argument throws there.
         */
        fun newInstance(supplementId: String): SupplementDetailsFragment {
            val args =
                bundleOf(SUPPLEMENT_ID to supplementId)
            val fragment = SupplementDetailsFragment()
            fragment.arguments = args
            return fragment
        }

        const val SUPPLEMENT_ID = "supplement_id"

    }


    /**
     * The same list instance is passed to the adapter and read by the scroll listener, so
     * rebuilding it in place is what both of them see.
     */
    internal val supplementInfoItemList: MutableList<Cell> = mutableListOf()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        requireView().findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<AppCompatButton>(R.id.btnBuyNow).setOnClickListener {
            onBuyNowButtonClicked()
        }

        val supplementId = arguments?.getString(SUPPLEMENT_ID)!!
        // onSupplementDetailsReceived calls update on the lateinit adapter, so results must not be
        // delivered before the adapter is assigned just below.
        getSupplementDetails(supplementId)

        supplementDetailsAdapter =
            SupplementDetailsAdapter(supplementInfoItemList, viewLifecycleOwner)
        val layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rvSupplementDetail)?.layoutManager =
            layoutManager
        requireView().findViewById<RecyclerView>(R.id.rvSupplementDetail)?.adapter =
            supplementDetailsAdapter


        // True when the first media cell has no video URL
        fun hasMedia() =
            !(supplementInfoItemList.filterIsInstance<MediaCell>().firstOrNull()?.videoUrl?.length
                ?: 0 > 0)
        // hasMedia above is evaluated on each scroll, so it reflects the cells present at that
        // moment. If the list holds no MediaCell, it is true.
        requireView().findViewById<RecyclerView>(R.id.rvSupplementDetail).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // With a media cell at 0 and the header at 1, a value of 2 or more means the
                    // header has scrolled out of view. Without a media cell the header sits at 0,
                    // so the strip appears one cell later. When no item is completely visible the
                    // position is -1, which takes the else branch.
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() > 1) {
                        // Only the first header cell's text is used. If there is no header, the
                        // strip is hidden and the back button keeps its current style.
                        supplementInfoItemList.filterIsInstance<FoodDetailHeaderCell>()
                            .getOrNull(0)?.run {
                                Visibility(true, requireView().findViewById<AppCompatTextView>(R.id.actionBarStrip))
                                requireView().findViewById<AppCompatTextView>(R.id.actionBarStrip).text = this.header
                                backButton(true)
                            } ?: run {
                            Visibility(false, requireView().findViewById<AppCompatTextView>(R.id.actionBarStrip))
                        }
                    } else {
                        // Example: with a video MediaCell, hasMedia is false and the button turns
                        // white on the rounded background. A thumbnail-only MediaCell has a null
                        // videoUrl, so the button stays black.
                        backButton(hasMedia())
                        Visibility(false, requireView().findViewById<AppCompatTextView>(R.id.actionBarStrip))
                    }
                }
            })

    }

    private fun getSupplementDetails(supplementPath: String) {
        viewModel.getSupplementDetails(supplementPath).observe(viewLifecycleOwner) { supplementDetails ->
            onSupplementDetailsReceived(supplementDetails)
        }
    }

    /**
     * Cells are appended in this fixed order: media, header, nutrition, additional info, product
     * details. The scroll listener depends on that order. Each emission replaces the contents of
     * the existing list.
     */
    private fun onSupplementDetailsReceived(supplementDetails: FoodRecipeWrap) {
        val recipe = supplementDetails.recipe
        supplementInfoItemList.clear()
        initStatusAndNavigationBar()

        // Set media
        val videoUrl = recipe.media.firstOrNull { it.type != MediaEnums.IMAGE.value }?.urls
        // An explicit thumbnail wins over the first image in media, and an empty string counts as
        // missing.
        val thumbnailUrl = if (recipe.thumbnail.isNullOrEmpty()) {
            recipe.media.firstOrNull { it.type == MediaEnums.IMAGE.value }?.urls
        } else {
            recipe.thumbnail
        }
        when {
            !videoUrl.isNullOrEmpty() -> {
                // load the banner from the desired url
                supplementInfoItemList.add(MediaCell(null, videoUrl))
            }
            !thumbnailUrl.isNullOrEmpty() -> {
                // load the banner from the desired url
                supplementInfoItemList.add(MediaCell(thumbnailUrl, null, true))
            }

        }
        // Set supplement heading and description
        setSupplementHeadingAndDescription(
            recipe.displayNameLocalized ?: "",
            recipe.descriptionLocalized ?: ""
        )

        // Set buy button
        setBuyButton(recipe.link ?: "")

        // Set supplement nutrition info
        setProductNutritionInfo(recipe)

        // Set supplement additional info(ingredients and serving size/unit)
        setSupplementAdditionalInfo(recipe)

        // Set product details
        setProductDetails(ArrayList(recipe.steps))
        // Called once after all cells are appended, so the adapter receives the complete rebuilt
        // list rather than each partial step.
        supplementDetailsAdapter.update(supplementInfoItemList)
    }

    private fun setBuyButton(buyLinkUrl: String) {
        // A blank link hides the button, but the value is still stored below.
        if (buyLinkUrl.isBlank()) {
            requireView().findViewById<AppCompatButton>(R.id.btnBuyNow).visibility = android.view.View.GONE
        }
        buySupplementUrl = buyLinkUrl
    }

    private fun setSupplementHeadingAndDescription(heading: String, description: String) {
        supplementInfoItemList.add(FoodDetailHeaderCell(heading, description))
    }

    private fun setProductNutritionInfo(recipe: Recipe) {
        // A recipe without macros gets no product info title and no nutrition cell.
        if (recipe.macro == null) return
        supplementInfoItemList.add(TitleCell(TitleModel(getString(R.string.productInfo))))
        supplementInfoItemList.add(
            NutritionInfoCell(
                1.0,
                TagsRepository.getTagWrap(TAGS.SERVING.value)?.valueOf(recipe.serving) ?: "",
                recipe.servingSize,
                recipe.servingUnit,
                recipe.macro ?: Macros()
            )
        )
    }

    private fun setSupplementAdditionalInfo(recipe: Recipe) {
        // Ingredients and the default serving rows are alternatives: the serving rows appear only
        // when the ingredient list is null or empty.
        if (!recipe.ingredients.isNullOrEmpty()) {
            supplementInfoItemList.add(TitleCell(TitleModel(getString(R.string.additionalInformation))))
            recipe.ingredients.forEach { ingredient ->
                supplementInfoItemList.add(
                    IngredientsContentCell(
                        ingredient.copy(servingUnit = TagsRepository.getTagWrap(TAGS.SERVING.value)
                            ?.valueOf(ingredient.servingUnit) ?: ingredient.servingUnit),
                        recipe.ingredients.indexOf(ingredient) == 0
                    )
                )
            }
        } else {
            addDefaultServingSizeAndUnit(recipe)
        }
    }

    private fun addDefaultServingSizeAndUnit(recipe: Recipe) {
        // A serving size of zero or less adds nothing, leaving the section out entirely.
        if (recipe.servingSize > 0) {
            supplementInfoItemList.add(TitleCell(TitleModel(getString(R.string.additionalInformation))))
            supplementInfoItemList.add(
                IngredientsContentCell(
                    Ingredients(
                        getString(R.string.servingTitle),
                        servingUnit = TagsRepository.getTagWrap(TAGS.SERVING.value)?.valueOf(recipe.serving) ?: ""
                    ), true, true
                )
            )

            supplementInfoItemList.add(
                IngredientsContentCell(
                    Ingredients(
                        getString(R.string.servingSize),
                        servingSize = recipe.servingSize,
                        servingUnit = recipe.servingUnit
                    ), false, true
                )
            )
        }
    }

    private fun setProductDetails(productDetails: ArrayList<String>?) {
        // The recipe's steps are reused as bullet points, and an empty list adds no title.
        if (productDetails.isNullOrEmpty()) return
        supplementInfoItemList.add(TitleCell(TitleModel(getString(R.string.productDetails))))
        productDetails.forEach {
            supplementInfoItemList.add(UnorderedPointDetailsCell(it))
        }
    }

    private fun onBuyNowButtonClicked() {
        if (buySupplementUrl == null) return
        if (URLUtil.isHttpUrl(buySupplementUrl) || URLUtil.isHttpsUrl(buySupplementUrl)) {
            openUrlInBrowser(buySupplementUrl!!)
        } else {
            openUrlInBrowser("http://$buySupplementUrl")
        }
    }

    private fun openUrlInBrowser(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        // Applied after startActivity so the slide animation plays for the transition to the
        // browser.
        activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
    }

    override fun getLayoutRes() = R.layout.fragment_supplement_details

    /**
     * true gives a black icon on a transparent background, for use over plain content. false gives
     * a white icon on a rounded background, for use over video media.
     */
    internal fun backButton(isBlack: Boolean) {
        if (isBlack) {
            requireView().findViewById<AppCompatImageView>(R.id.ivBack)
                .setColorFilter(this@SupplementDetailsFragment.requireContext().getColorFromRes(R.color.black))
            requireView().findViewById<AppCompatImageView>(R.id.ivBack)
                .setBackgroundResource(R.drawable.transparent_background)
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.ivBack)
                .setColorFilter(this@SupplementDetailsFragment.requireContext().getColorFromRes(R.color.white))
            requireView().findViewById<AppCompatImageView>(R.id.ivBack)
                .setBackgroundResource(R.drawable.rounded_bg_back_button)
        }

    }
}
