/*
 * Shows one day's nutrition: calorie and macro targets come from a week plan, and actual intake
 * comes from a per-day record, each delivered through its own LiveData from the view model.
 * setSuggestedMealData sets the targets as progress-bar maxima and picks which tab headers to
 * show. setDayWiseWrapData fills in the eaten amounts and the calories-left text. Either observer
 * may fire first, so the latest day record is cached and re-applied once the targets arrive. The
 * headers open the meal plan, supplement plan or recipe browser, passing this fragment's arguments
 * along.
 */
package com.seltafen.fitness.nutrition.fragments

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.activities.BrowseRecipeActivity
import com.seltafen.fitness.nutrition.activities.MealPlanActivity
import com.seltafen.fitness.nutrition.vms.NutritionOverviewViewModel
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.repository.components.DayWiseWrap
import com.seltafen.repository.components.WeekWrap
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.data.Meals
import com.seltafen.repository.data.carbsPercentage
import com.seltafen.repository.data.fatPercentage
import com.seltafen.repository.data.proteinPercentage
import com.seltafen.repository.util.ConfigUtils

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Needs arguments built by newInstance; without them no data is observed and only the static
 * headers and click handlers are set up.
 */
class NutritionOverviewFragment : BaseFragment<NutritionOverviewViewModel>() {

    /**
     * Resolved through Koin's viewModel delegate, so it is created lazily on first access and
     * scoped to this fragment.
     */
    override val viewModel: NutritionOverviewViewModel by viewModel()

    /**
     * Last day record received, kept so that setSuggestedMealData can redraw intake after it
     * changes the progress-bar maxima; it stays null until the day-wise observer first fires.
     */
    private var lastDayWiseWrap: DayWiseWrap? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_nutrition_overview
    }

    /**
     * The colour resource and the parsed colour below are both handed to BaseFragment, which
     * decides how they are used.
     */
    override fun statusBarColor(): Int {
        return R.color.measurement_start_color
    }

    override fun statusBarParsedColor(): Int? {
        return ConfigUtils.getMealColor()
    }

    /**
     * Builds the static parts first, because the observers registered below write into these same
     * views and call modifyMealAndSupplementTabHeader, which relies on the titles and click
     * handlers set here.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        val gradientDrawable =
            ViewUtils.getGradientDrawable(
                ConfigUtils.getMealColors(),
                GradientDrawable.Orientation.TR_BL
            )
        // Paints the header area with the configured meal colours, running from top-right to
        // bottom-left.
        requireView().findViewById<ConstraintLayout>(R.id.topView).background = gradientDrawable

        // All three headers start with their default icon and title;
        // modifyMealAndSupplementTabHeader may later change titles, widths and visibility.
        setMealTabHeader()
        setSupplementTabHeader()
        setBrowseRecipeHeader()

        // Keys and defaults match those written by newInstance; missing values fall back to an
        // empty reference, an empty date and day 0.
        arguments?.let {
            val weekDocReference = it.getString("weekDocReference", "")
            val selectedDate = it.getString("selectedDate", "")
            val dayIndex = it.getInt("dayIndex", 0)

            // The week plan supplies the targets for dayIndex, so it must be the same day as
            // selectedDate for targets and intake to line up.
            viewModel.getWeekWrap(
                weekReference = weekDocReference,
                dayIndex = dayIndex
            ).observe(viewLifecycleOwner) {
                setSuggestedMealData(dayIndex, it)
            }

            // Cached before drawing so that a later week-plan update can redraw this intake
            // against new maxima.
            viewModel.getDayWise(date = selectedDate).observe(viewLifecycleOwner) {
                lastDayWiseWrap = it
                setDayWiseWrapData(it)
            }

            // An empty date leaves the layout's default label; otherwise DateHelper gets the
            // localised today and yesterday words to use when they apply.
            if (selectedDate.isNotEmpty())
                requireView().findViewById<AppCompatTextView>(R.id.tvDate).text = DateHelper.getFormattedDate(selectedDate,getString(R.string.today),getString(R.string.yesterday))
        }
        requireView().findViewById<AppCompatImageView>(R.id.backButton).setOnClickListener {
            activity?.onBackPressed()
        }
        // Opens the meal plan in its meal mode, the same as tapping the meals header.
        requireView().findViewById<AppCompatTextView>(R.id.ivFoodAte).setOnClickListener {
            launchMealPlan(false)
        }
    }

    /**
     * The two flags are written into this fragment's own arguments bundle before it is copied into
     * the intent, so they remain there and also travel with any later launch that copies the
     * arguments, such as the recipe browser. If there are no arguments the activity starts with no
     * extras.
     */
    private fun launchMealPlan(isSupplement: Boolean) {
        val intent = Intent(activity, MealPlanActivity::class.java)
        arguments?.let {
            it.putBoolean("key_is_supplement", isSupplement)
            it.putBoolean("key_can_add",true)
            intent.putExtras(it)
        }
        startActivity(intent)
        activity?.overridePendingTransition(
            R.anim.slide_in_from_right,
            R.anim.slide_out_to_left,
        )
    }

    /**
     * Draws actual intake against whatever maxima the progress bars hold at that moment, so the
     * result depends on whether setSuggestedMealData has run yet. A null record or null macro goes
     * to the fallback at the end, which only resets the percentage labels and leaves the numbers
     * from any earlier call.
     */
    private fun setDayWiseWrapData(dayWiseWrap: DayWiseWrap?) {
        dayWiseWrap?.dayWise?.macro?.let {
            // Each value is rounded to a whole number before formatting, for example 152.6 g of
            // protein shows as 153.
            requireView().findViewById<AppCompatTextView>(R.id.tvCalories).text = it.calories.roundToInt().format()
            requireView().findViewById<AppCompatTextView>(R.id.proteinProText).text = it.protein.roundToInt().format()
            requireView().findViewById<AppCompatTextView>(R.id.fatProText).text = it.fat.roundToInt().format()
            requireView().findViewById<AppCompatTextView>(R.id.carbsProText).text = it.carbs.roundToInt().format()
            Visibility(
                true,
                requireView().findViewById<AppCompatTextView>(R.id.caloriesNotation),
                requireView().findViewById<AppCompatTextView>(R.id.proteinNotation),
                requireView().findViewById<AppCompatTextView>(R.id.fatNotation),
                requireView().findViewById<AppCompatTextView>(R.id.carbsNotation)
            )

            // Each placeholder view starts hidden when its rounded value is positive and shown
            // when it is zero; the Visibility call further down then sets the protein, carbs and
            // fat placeholders again from isMealAssigned.
            requireView().findViewById<View>(R.id.vWorkoutProteinProgressBar).visibility = if(it.protein.roundToInt() > 0) View.GONE else View.VISIBLE
            requireView().findViewById<View>(R.id.vWorkoutCarbsProgressBar).visibility = if(it.carbs.roundToInt() > 0) View.GONE else View.VISIBLE
            requireView().findViewById<View>(R.id.vWorkoutFatProgressBar).visibility = if(it.fat.roundToInt() > 0) View.GONE else View.VISIBLE
            requireView().findViewById<View>(R.id.vWorkoutCalsProgressBar).visibility = if(it.calories.roundToInt() > 0) View.GONE else View.VISIBLE

            // The percentage shares are capped at 100, so a computed share of 130 shows as 100%.
            val protein = min(100.0, it.proteinPercentage())
            val carb = min(100.0, it.carbsPercentage())
            val fat = min(100.0, it.fatPercentage())

            // Progress is in the same whole grams as the maxima set from the plan, and ProgressBar
            // clamps it to its max, so eating 180 g against a 150 g target shows a full bar.
            // Without an assigned meal the bars are held at 0.
            requireView().findViewById<ProgressBar>(R.id.proteinProgress).progress = if (viewModel.isMealAssigned) it.protein.roundToInt() else 0
            requireView().findViewById<ProgressBar>(R.id.carbsProgress).progress = if (viewModel.isMealAssigned) it.carbs.roundToInt() else 0
            requireView().findViewById<ProgressBar>(R.id.fatProgress).progress = if (viewModel.isMealAssigned) it.fat.roundToInt() else 0

            // Placeholders and bars for the three macros are toggled together by isMealAssigned,
            // overriding the per-value choice made above.
            Visibility(
                viewModel.isMealAssigned,
                requireView().findViewById<View>(R.id.vWorkoutProteinProgressBar),
                requireView().findViewById<ProgressBar>(R.id.proteinProgress),
                requireView().findViewById<View>(R.id.vWorkoutCarbsProgressBar),
                requireView().findViewById<ProgressBar>(R.id.carbsProgress),
                requireView().findViewById<View>(R.id.vWorkoutFatProgressBar),
                requireView().findViewById<ProgressBar>(R.id.fatProgress)
            )

            // The percentage is attached to the gram unit label when no meal is assigned, and to
            // the macro title when one is assigned; only one of the two labels is rewritten on
            // each call.
            if(viewModel.isMealAssigned.not()) {
                requireView().findViewById<AppCompatTextView>(R.id.proteinNotation).text =
                    TextUtils.concat(getString(R.string.nutrition_gram), spannablePercentText(protein))
                requireView().findViewById<AppCompatTextView>(R.id.fatNotation).text =
                    TextUtils.concat(getString(R.string.nutrition_gram), spannablePercentText(fat))
                requireView().findViewById<AppCompatTextView>(R.id.carbsNotation).text =
                    TextUtils.concat(getString(R.string.nutrition_gram), spannablePercentText(carb))
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.proteinText).text =
                    TextUtils.concat(getString(R.string.protein), spannablePercentText(protein))
                requireView().findViewById<AppCompatTextView>(R.id.fatText).text =
                    TextUtils.concat(getString(R.string.fat), spannablePercentText(fat))
                requireView().findViewById<AppCompatTextView>(R.id.carbText).text =
                    TextUtils.concat(getString(R.string.carb), spannablePercentText(carb))
            }

            // The calories bar follows the same rule as the macro bars: rounded intake when a meal
            // is assigned, otherwise 0.
            requireView().findViewById<ProgressBar>(R.id.calsProgress).progress = if (viewModel.isMealAssigned) it.calories.roundToInt() else 0
            // The target is read back from the bar's max, which setSuggestedMealData sets; before
            // that runs it is whatever max the layout or an earlier call left. Example: max 2000
            // and 1499.6 kcal eaten gives 2000 − 1500 = 500.
            val diffInCals = requireView().findViewById<ProgressBar>(R.id.calsProgress).max - it.calories.roundToInt()

            // Three cases: any positive difference shows "N Left" (2000 target, 0 eaten shows
            // "2000 Left"); no intake at all with no positive difference hides the label; intake
            // with a positive target means the target was met or passed. With a target of 0 and
            // some intake, none of the branches runs and the label keeps its earlier state.
            if (diffInCals > 0) {
                Visibility(true, requireView().findViewById<AppCompatTextView>(R.id.tvCaloriesLeft))
                requireView().findViewById<AppCompatTextView>(R.id.tvCaloriesLeft).text = diffInCals.format() + " Left"
            } else if (it.calories.roundToInt() == 0) {
                // Reached when the target is also 0 or less, so there is nothing left to show.
                Visibility(false, requireView().findViewById<AppCompatTextView>(R.id.tvCaloriesLeft))
            } else if (requireView().findViewById<ProgressBar>(R.id.calsProgress).max > 0) {
                // The trainer's configured wording is used when present; when it is empty, the
                // string resource is used.
                val overeatCaloriesText = TrainerRepository.getTrainer()?.trainer?.appConfig?.stringsConfig?.get("overeatCaloriesText").orEmpty()

                val showExtraCalories = TrainerRepository.getTrainer()?.trainer?.appConfig?.nutrition?.showExtraCalories == true

                // Shown only when the trainer config turns on extra calories and the difference is
                // not zero; eating exactly the 2000 target gives a difference of 0 and hides the
                // label.
                Visibility(
                    showExtraCalories && abs(diffInCals) != 0,
                    requireView().findViewById<AppCompatTextView>(R.id.tvCaloriesLeft)
                )
                // The sign is dropped, so eating 2300 against 2000 shows "300" followed by the
                // overeat wording.
                requireView().findViewById<AppCompatTextView>(R.id.tvCaloriesLeft).text = "${abs(diffInCals).format()} ${overeatCaloriesText.ifEmpty { getString(R.string.overeatCalories) }}"
            }
        } ?: kotlin.run {
            // With no macro data every share is shown as 0%, using the same label choice as above.
            if (viewModel.isMealAssigned.not()) {
                requireView().findViewById<AppCompatTextView>(R.id.proteinNotation).text = TextUtils.concat(getString(R.string.nutrition_gram), spannablePercentText(0.0))
                requireView().findViewById<AppCompatTextView>(R.id.fatNotation).text = TextUtils.concat(getString(R.string.nutrition_gram), spannablePercentText(0.0))
                requireView().findViewById<AppCompatTextView>(R.id.carbsNotation).text = TextUtils.concat(getString(R.string.nutrition_gram), spannablePercentText(0.0))
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.proteinText).text = TextUtils.concat(getString(R.string.protein), spannablePercentText(0.0))
                requireView().findViewById<AppCompatTextView>(R.id.fatText).text = TextUtils.concat(getString(R.string.fat), spannablePercentText(0.0))
                requireView().findViewById<AppCompatTextView>(R.id.carbText).text = TextUtils.concat(getString(R.string.carb), spannablePercentText(0.0))
            }
        }
    }

    /**
     * Gives a bold suffix of a space, the bullet string, a space, the percent formatted by
     * format(0), and a percent sign; TextUtils.concat keeps this span when it is appended to the
     * plain title.
     */
    private fun spannablePercentText(percent: Double): CharSequence {
        val spannable = SpannableString(" " + getString(R.string.bullet) + " " + percent.format(0) + "%")
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    /**
     * Sets the targets and header layout for one day of the week plan, then redraws any cached
     * intake so it is measured against the new maxima.
     */
    private fun setSuggestedMealData(dayIndex: Int, weekWrap: WeekWrap?) {
        // With no week or no days, nothing changes: headers keep their initial setup and the
        // cached intake is not redrawn.
        if (weekWrap == null || weekWrap.week?.days == null)
            return
        // Meals and supplements for the same day are read separately, and each one decides its own
        // header.
        val meal = weekWrap.getMeals(dayIndex)
        val supplement = weekWrap.getSupplements(dayIndex)
        // Each flag is true only when at least one group holds a non-empty list of food items or
        // supplements.
        val mealPresent = hasSuggestedMeal(meal)
        val supplementPresent = hasSuggestedSupplement(supplement)
        // Header layout is decided before the progress views, since both depend on the same
        // presence flags.
        modifyMealAndSupplementTabHeader(mealPresent, supplementPresent)

        // The macro bars and their placeholders follow whether food is suggested at all.
        Visibility(
            mealPresent,
            requireView().findViewById<View>(R.id.vWorkoutProteinProgressBar),
            requireView().findViewById<ProgressBar>(R.id.proteinProgress),
            requireView().findViewById<View>(R.id.vWorkoutFatProgressBar),
            requireView().findViewById<ProgressBar>(R.id.carbsProgress),
            requireView().findViewById<View>(R.id.vWorkoutCarbsProgressBar),
            requireView().findViewById<ProgressBar>(R.id.fatProgress)
        )

        // Macro targets, when present, set both the secondary labels and the bar maxima, all
        // rounded to whole numbers.
        meal?.macros?.let {
            // The same text_secondaryCals format string is used for calories and for each macro.
            requireView().findViewById<AppCompatTextView>(R.id.tvMaxCalories).text = getString(
                R.string.text_secondaryCals,
                it.calories.roundToInt().format()
            )

            requireView().findViewById<AppCompatTextView>(R.id.proteinMaxText).text = getString(
                R.string.text_secondaryCals,
                it.protein.roundToInt().format()
            )

            requireView().findViewById<AppCompatTextView>(R.id.fatMaxText).text = getString(
                R.string.text_secondaryCals,
                it.fat.roundToInt().format()
            )

            requireView().findViewById<AppCompatTextView>(R.id.carbsMaxText).text = getString(
                R.string.text_secondaryCals,
                it.carbs.roundToInt().format()
            )

            // These maxima are what setDayWiseWrapData later measures against, including the
            // calories-left difference.
            requireView().findViewById<ProgressBar>(R.id.proteinProgress).max = it.protein.roundToInt()
            requireView().findViewById<ProgressBar>(R.id.carbsProgress).max = it.carbs.roundToInt()
            requireView().findViewById<ProgressBar>(R.id.fatProgress).max = it.fat.roundToInt()
            requireView().findViewById<ProgressBar>(R.id.calsProgress).max = it.calories.roundToInt()
            // This shows the full target as remaining until day-wise intake is applied and
            // replaces it.
            requireView().findViewById<AppCompatTextView>(R.id.tvCaloriesLeft).text =  it.calories.roundToInt().format() +" Left"
            Visibility(
                true,
                requireView().findViewById<ProgressBar>(R.id.proteinProgress),
                requireView().findViewById<ProgressBar>(R.id.carbsProgress),
                requireView().findViewById<ProgressBar>(R.id.fatProgress)
            )
        } ?: kotlin.run {
            // Without macro targets the bars are hidden and reset, and the calories max goes to 0,
            // so a later intake redraw takes none of the calories-left branches if anything was
            // eaten.
            Visibility(
                false,
                requireView().findViewById<View>(R.id.vWorkoutCalsProgressBar),
                requireView().findViewById<AppCompatTextView>(R.id.tvCaloriesLeft),
                requireView().findViewById<ProgressBar>(R.id.proteinProgress),
                requireView().findViewById<ProgressBar>(R.id.carbsProgress),
                requireView().findViewById<ProgressBar>(R.id.fatProgress)
            )
            requireView().findViewById<ProgressBar>(R.id.proteinProgress).progress = 0
            requireView().findViewById<ProgressBar>(R.id.carbsProgress).progress = 0
            requireView().findViewById<ProgressBar>(R.id.fatProgress).progress = 0
            requireView().findViewById<ProgressBar>(R.id.calsProgress).progress = 0
            // Setting max to 0 after progress to 0 leaves the calories bar empty, with no target
            // for the difference to use.
            requireView().findViewById<ProgressBar>(R.id.calsProgress).max = 0
        }
        // Redraws the cached intake so it uses the maxima just set; without this, intake that
        // arrived first would keep the old clamped progress and a stale calories-left text.
        lastDayWiseWrap?.let { setDayWiseWrapData(it) }
    }

    // Any group with food items means meals are suggested
    private fun hasSuggestedMeal(meal: Meals?): Boolean {
        // Null or empty groups give false. Otherwise any group's food items give the answer.
        return meal?.groups?.any { !it.foodItems.isNullOrEmpty() } == true
    }

    // Any group with supplements means supplements are suggested
    private fun hasSuggestedSupplement(meal: Meals?): Boolean {
        // Null or empty groups give false. Otherwise any group's supplements give the answer.
        return meal?.groups?.any { !it.supplements.isNullOrEmpty() } == true
    }

    /**
     * Sets the meals header icon and default title and links it to the meal-mode launch; its title
     * may be replaced later.
     */
    private fun setMealTabHeader() {
        val headerView = requireView().findViewById<View>(R.id.incMeals)
        headerView.findViewById<AppCompatImageView>(R.id.iv_left_drawable).apply {
            setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_meal_plan))
        }
        headerView.findViewById<AppCompatTextView>(R.id.tv_title).apply {
            text = getString(R.string.mealPlanTitle)
        }
        // Passes false, so the meal plan opens in meal mode, the same as the food-eaten button.
        headerView.setOnClickListener { launchMealPlan(false) }
    }

    /**
     * Mirrors the meals header, but opens the meal plan in supplement mode.
     */
    private fun setSupplementTabHeader() {
        val headerView = requireView().findViewById<View>(R.id.incSupplements)
        headerView.findViewById<AppCompatImageView>(R.id.iv_left_drawable).apply {
            setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_supplements))
        }
        headerView.findViewById<AppCompatTextView>(R.id.tv_title).apply {
            text = getString(R.string.supplementsTitle)
        }
        // Passes true so MealPlanActivity receives key_is_supplement as true.
        headerView.setOnClickListener { launchMealPlan(true) }
    }

    /**
     * The recipe header is always built here, but whether it is shown is decided in
     * modifyMealAndSupplementTabHeader.
     */
    private fun setBrowseRecipeHeader() {
        val headerView = requireView().findViewById<View>(R.id.incBrowseRecipe)
        headerView.findViewById<AppCompatImageView>(R.id.iv_left_drawable).apply {
            setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_browse_recipe))
        }
        headerView.findViewById<AppCompatTextView>(R.id.tv_title).apply {
            text = getString(R.string.browseRecipesTitle)
        }
        // Copies the fragment's arguments as they stand, which can include flags left by an
        // earlier meal-plan launch.
        headerView.setOnClickListener {
            val intent = Intent(activity, BrowseRecipeActivity::class.java)
            arguments?.let { intent.putExtras(it) }
            startActivity(intent)
        }
    }

    /**
     * Picks the titles, widths and visibility of the meals, supplements and recipe headers from
     * which content exists for the day and whether recipe browsing is on.
     */
    private fun modifyMealAndSupplementTabHeader(isMealPresent: Boolean, isSupplementPresent: Boolean) {
        val height = resources.getDimensionPixelOffset(R.dimen.dimen_50)
        val margin = resources.getDimensionPixelOffset(R.dimen.dimen_20)
        // Full row width for a lone header, for example a 1080 px screen and a 60 px margin give
        // 1020 px.
        val deviceWidth = getScreenWidth() - margin

        // The recipe header's visibility depends only on the view model, whatever the meal and
        // supplement flags are.
        Visibility(viewModel.showBrowseRecipe(), requireView().findViewById<View>(R.id.incBrowseRecipe))

        // Exactly one of meals or supplements is present. With the recipe header beside it, the
        // default short titles are kept; otherwise the longer view titles are used and the present
        // header is stretched to full width.
        if (isMealPresent xor isSupplementPresent) {
            if (viewModel.showBrowseRecipe()) {
                val mealHeaderView = requireView().findViewById<View>(R.id.incMeals)
                mealHeaderView.findViewById<AppCompatTextView>(R.id.tv_title).text = getString(R.string.mealPlanTitle)
                val supplementHeaderView = requireView().findViewById<View>(R.id.incSupplements)
                supplementHeaderView.findViewById<AppCompatTextView>(R.id.tv_title).text = getString(R.string.supplementsTitle)
            } else {
                // Both titles are changed, but only the header whose flag is true stays visible
                // after the calls at the end.
                val mealHeaderView = requireView().findViewById<View>(R.id.incMeals)
                mealHeaderView.findViewById<AppCompatTextView>(R.id.tv_title).text = getString(R.string.viewMealPlan)
                val supplementHeaderView = requireView().findViewById<View>(R.id.incSupplements)
                supplementHeaderView.findViewById<AppCompatTextView>(R.id.tv_title).text = getString(R.string.viewSupplements)

                // New LinearLayout.LayoutParams replace the old ones, so any margins or weight
                // from the layout are dropped for this header.
                if (isMealPresent) {
                    requireView().findViewById<View>(R.id.incMeals).layoutParams =
                        LinearLayout.LayoutParams(deviceWidth, height)
                }

                if (isSupplementPresent) {
                    requireView().findViewById<View>(R.id.incSupplements).layoutParams =
                        LinearLayout.LayoutParams(deviceWidth, height)
                }
            }
        } else {
            // Both present: default titles are restored only when the recipe header is hidden. If
            // both are absent, the recipe header is given the full width instead.
            if (isMealPresent || isSupplementPresent) {
                if (!viewModel.showBrowseRecipe()) {
                    val mealHeaderView = requireView().findViewById<View>(R.id.incMeals)
                    mealHeaderView.findViewById<AppCompatTextView>(R.id.tv_title).text = getString(R.string.mealPlanTitle)
                    val supplementHeaderView = requireView().findViewById<View>(R.id.incSupplements)
                    supplementHeaderView.findViewById<AppCompatTextView>(R.id.tv_title).text = getString(R.string.supplementsTitle)
                }
            } else {
                // Stretches the recipe header even when showBrowseRecipe is false, in which case
                // it is still hidden by the call near the top.
                requireView().findViewById<View>(R.id.incBrowseRecipe).layoutParams =
                    LinearLayout.LayoutParams(deviceWidth, height)
            }
        }

        // The border is always shown, even when all three headers end up hidden.
        Visibility(true, requireView().findViewById<View>(R.id.v_border_horizontal))
        // Each header is shown or hidden together with its divider, based on its presence flag.
        Visibility(
            isMealPresent,
            requireView().findViewById<View>(R.id.incMeals),
            requireView().findViewById<View>(R.id.mealDivider)
        )
        Visibility(
            isSupplementPresent,
            requireView().findViewById<View>(R.id.incSupplements),
            requireView().findViewById<View>(R.id.supplementDivider)
        )
    }

    /**
     * Holds the only factory for this fragment; its argument keys must stay in step with the reads
     * in viewInitialization.
     */
    companion object {

        /**
         * dayIndex should refer to the same day as selectedDate, because one picks the plan
         * targets and the other picks the intake record.
         */
        fun newInstance(weekDocReference: String, selectedDate: String, dayIndex: Int) =
            NutritionOverviewFragment().apply {
                arguments = Bundle().apply {
                    putString("weekDocReference", weekDocReference)
                    putString("selectedDate", selectedDate)
                    putInt("dayIndex", dayIndex)
                }
            }

    }
}
