/*
 * Shows one purchasable plan. `onPackResponse` takes the response cells and moves the first header
 * image into the banner. It builds the price area from the first `PlanPurchaseCell`, using either
 * the single included option view or a horizontal row of pills, and hands all other cells to
 * `PlanDetailAdapter`. Every option tap goes to `onPackOptionSelected`, which logs analytics
 * events and asks `planPurchaseViewModel` for a user id token with the chosen option.
 * `viewInitialization` creates the adapter, so a response that arrives earlier only sets the
 * banner and prices, and its `setData` call is skipped.
 */
package com.seltafen.fitness.ui.planpurchase.fragment

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.seltafen.fitness.R
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.modules.analytics.FacebookAnalytics
import com.seltafen.fitness.modules.analytics.FacebookEvent
import com.seltafen.fitness.modules.purchase.cell.PlanHeaderImageCell
import com.seltafen.fitness.modules.purchase.cell.PlanOptionsCell
import com.seltafen.fitness.modules.purchase.cell.PlanPurchaseCell
import com.seltafen.fitness.modules.purchase.cell.bottomLeft
import com.seltafen.fitness.modules.purchase.cell.bottomRight
import com.seltafen.fitness.modules.purchase.cell.topLeft
import com.seltafen.fitness.modules.purchase.cell.topRight
import com.seltafen.fitness.modules.purchase.view.AbstractPlanDetailFragment
import com.seltafen.fitness.support.extension.PlaceHolderVariant
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.planpurchase.adapter.PlanDetailAdapter
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.data.PackPaymentMode
import com.seltafen.repository.util.AnalyticsUtils
import kotlinx.android.synthetic.main.fragment_pack_details.*

class PlanDetailFragment : AbstractPlanDetailFragment(), FragmentNavigation, PlanDetailAdapter.PackDetailInteractionListener {
    // Null until `setupView` runs, which is why `onPackResponse` calls `setData` through a safe
    // call.
    var mAdapter: PlanDetailAdapter? = null

    companion object {
        /**
         * The path goes into the arguments bundle under "pack_remote_url", and Android restores a
         * fragment's arguments when it is recreated.
         */
        fun newInstance(packPath: String): PlanDetailFragment {
            val fragment = PlanDetailFragment()
            val bundle = Bundle()
            bundle.putString("pack_remote_url", packPath)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_pack_details
    }

    override fun viewInitialization(view: View) {
        // The base setup runs first, and only then are the adapter and the back button wired.
        super.viewInitialization(view)
        setupView()
        setupListener()
    }

    private fun setupView() {
        mAdapter = PlanDetailAdapter(this)
        rvPack.layoutManager = LinearLayoutManager(rvPack.context)
        rvPack.adapter = mAdapter
    }

    private fun setupListener() {
        ivBack.setOnClickListener { activity?.onBackPressed() }
    }

    private fun setupPlanOptions(plan: PlanPurchaseCell) {
        // Pills left from an earlier response are cleared here, so a repeated call replaces them
        // instead of adding more.
        priceContainer.removeAllViews()
        planPurchaseViewModel.setSKUs(plan)

        //Single Plan Option
        if (plan.planOptions?.size == 1) {
            setUpSinglePlanOption(plan)
        }
        // Multiple pack options
        else {
            setUpMultiplePlanOptions(plan)
        }
    }

    private fun setUpMultiplePlanOptions(plan: PlanPurchaseCell) {
        hsPlanPrice.visibility = View.VISIBLE
        includePlanPrice.visibility = View.GONE
        // A pill is kept at least 65% of the screen width; on a 1080 px wide screen that is 702
        // px.
        val minWidth = (getScreenWidth() * 0.65).toInt()
        plan.planOptions?.forEachIndexed { index, planOptionsCell ->
            dump("SkuDetails: " + planOptionsCell.skuDetail)
            val view = LayoutInflater.from(context).inflate(R.layout.item_plan_option_pill, priceContainer, false)
            if ((plan.planOptions?.size ?: 0) > 1) {
                // The listener removes itself on its first layout pass, so the `requestLayout`
                // after widening does not run this check again.
                view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        if (view.width < minWidth) {
                            view.layoutParams.width = minWidth
                            view.requestLayout()
                        }
                    }
                })
            }

            view.findViewById<TextView>(R.id.tvTopLeft)?.apply {
                text = topLeft(planOptionsCell, requireContext())
            }
            view.findViewById<TextView>(R.id.tvBottomLeft)?.apply {
                text = bottomLeft(planOptionsCell, requireContext())
            }
            view.findViewById<TextView>(R.id.tvTopRight)?.apply {
                text = topRight(planOptionsCell, requireContext())
            }
            view.findViewById<TextView>(R.id.tvBottomRight)?.apply {
                text = bottomRight(planOptionsCell, requireContext())
            }

            val container = view.findViewById<ConstraintLayout>(R.id.pill_container)
            val bestPriceTV = view.findViewById<TextView>(R.id.bestPriceTV)
            // The best-value badge and the coloured border go only on the first option, and only
            // when `packWrap` asks for inference.
            if (plan.packWrap.shouldInferBestValue() && index == 0) {
                // Any "#" is stripped and then added back, so "FF8800" and "#FF8800" both parse.
                // If there is no trainer colour, "000000" gives black.
                val colorHex = TrainerRepository.trainer?.getBestValueColor() ?: "000000"
                (bestPriceTV.background as? GradientDrawable)?.setColor(Color.parseColor("#${colorHex.replace("#", "")}"))
                Visibility(true, bestPriceTV)
                bestPriceTV.text = requireContext().keyToString("best_value")
                (container.background as GradientDrawable).setStroke(3, Color.parseColor("#${colorHex.replace("#", "")}"))
            } else {
                Visibility(false, bestPriceTV)
                (container.background as GradientDrawable).setStroke(3, Color.BLACK)
            }

            view.setOnClickListener {
                // The whole plan cell is passed, because `onPackOptionSelected` acts only on a
                // `PlanPurchaseCell`.
                onPackOptionSelected(plan, planOptionsCell)
            }

            priceContainer.addView(view)
        }
    }

    // This path also shows `layout_option` and always hides the best-value badge. If the first
    // entry is null, the views are still shown, but with no text and no click handler.
    private fun setUpSinglePlanOption(plan: PlanPurchaseCell) {
        hsPlanPrice.visibility = View.GONE
        layout_option.visibility = View.VISIBLE
        includePlanPrice.visibility = View.VISIBLE
        val planOptionsCell = plan.planOptions?.get(0)
        if (planOptionsCell != null) {
            includePlanPrice.findViewById<TextView>(R.id.tvTopLeft).apply {
                text = topLeft(planOptionsCell, requireContext())
            }
            includePlanPrice.findViewById<TextView>(R.id.tvBottomLeft).apply {
                text = bottomLeft(planOptionsCell, requireContext())
            }
            includePlanPrice.findViewById<TextView>(R.id.tvTopRight).apply {
                text = topRight(planOptionsCell, requireContext())
            }
            includePlanPrice.findViewById<TextView>(R.id.tvBottomRight).apply {
                text = bottomRight(planOptionsCell, requireContext())
            }

            includePlanPrice.findViewById<TextView>(R.id.bestPriceTV).apply {
                visibility = View.GONE
            }

            includePlanPrice.setOnClickListener {
                onPackOptionSelected(plan, planOptionsCell)
            }
        }
    }

    override fun onPackResponse(data: MutableList<Cell>) {
        // When the gateway disables subscriptions, only one-time options are kept. This runs
        // before `setupPlanOptions`, so the filtered count picks the layout. For example, three
        // options of which one is one-time give the single layout, and none give an empty pill
        // row.
        if (planPurchaseViewModel.paymentGateway?.disableSubscription == true) {
            data.forEach {
                if (it is PlanPurchaseCell) {
                    it.planOptions = it.planOptions?.filter {
                        it.planOption.mode() == PackPaymentMode.ONE_TIME.value
                    }
                }
            }
        }
        // Only the first header cell is removed and used for the banner; any further header cells
        // stay in the list for the adapter. `this` is a separate filtered list, so `this[0]` is
        // still valid after the removal.
        data.filterIsInstance<PlanHeaderImageCell>().apply {
            if (isNotEmpty()) {
                data.remove(this[0])
                ivBanner.loadImage(optimizedImageUrl(this[0].imageUrl), PlaceHolderVariant.BIG, PlaceHolderVariant.BIG)
            }
        }
        data.filterIsInstance<PlanPurchaseCell>().apply {
            // Only the first purchase cell drives the price area, but every purchase cell is left
            // out of the adapter's data.
            if (isNotEmpty()) setupPlanOptions(this[0])
        }
        mAdapter?.setData(data.filter { it !is PlanPurchaseCell })
    }

    /**
     * Show error dialog with appropriate message
     */
    override fun showErrorDialog(errorMessage: String) {
        // The dialog can't be cancelled, and its OK button has an empty handler, so it only closes
        // the dialog.
        DialogPopup.setTitle(getString(com.seltafen.fitness.ui.R.string.alert))
                .setMessage(errorMessage)
                .isCancellable(false)
                .setPositiveButtonText(getString(com.seltafen.fitness.ui.R.string.okay), { })
                .show(parentFragmentManager)
    }

    override fun onBackClicked() {
        activity?.onBackPressed()
    }

    override fun onPackOptionSelected(cell: Cell, option: PlanOptionsCell) {
        // Cells of any other type are ignored, so nothing is logged and no token is requested.
        if (cell is PlanPurchaseCell) {
            AnalyticsUtils.logEvent("plan_purchase_started", hashMapOf(
                    "source" to "app",
                    "plan_id" to cell.packWrap.id,
                    "pricing_option_id" to option.planOption.id(),
                    "pricing_option_type" to option.planOption.mode(),
                    "gateway" to (planPurchaseViewModel.paymentGateway?.displayValue ?: "")))
            FacebookAnalytics.log(FacebookEvent.InitiateCheckout)
            planPurchaseViewModel.getUserIdToken(option, true)
        }
    }

}
