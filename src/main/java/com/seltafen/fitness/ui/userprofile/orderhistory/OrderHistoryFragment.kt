/*
 * Shows the user's order history as a list, or a placeholder with an explore-plans button when
 * there are no orders. The base class calls viewInitialization, which runs setupView to configure
 * the header and attach a fresh adapter. Order data later arrives through onOrderHistoryResponse,
 * which maps each order to a cell and pushes the list into that adapter. onAttach hides the host's
 * bottom navigation and onDetach restores it, for as long as the fragment is attached.
 */
package com.seltafen.fitness.ui.userprofile.orderhistory

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.cell.orderhistorycell.OrderItemCell
import com.seltafen.fitness.modules.profile.cell.orderhistorycell.OrderPreviousItemCell
import com.seltafen.fitness.modules.profile.view.userprofilefragments.AbstractOrderHistoryFragment
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.planpurchase.PlanPurchaseActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.ui.userprofile.adapter.OrderHistoryAdapter
import com.seltafen.repository.components.OrderWrap
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.PlanState
import com.seltafen.repository.util.AnalyticsUtils
import com.seltafen.fitness.ui.R as UiR

class OrderHistoryFragment : AbstractOrderHistoryFragment() {


    /**
     * Null until setupView runs, and the update call uses a safe call, so a response that arrives
     * while it is null is dropped.
     */
    var mAdapter: OrderHistoryAdapter? = null


    companion object {
        fun getInstance(): OrderHistoryFragment {
            return OrderHistoryFragment()
        }
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setupView()
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Safe cast, so a host other than HomeActivity simply skips hiding the navigation.
        val activity: HomeActivity? = activity as? HomeActivity
        activity?.hideBottomNavigation()
    }

    override fun onDetach() {
        super.onDetach()
        // Undoes the hide done in onAttach so the navigation comes back when leaving this screen.
        val activity: HomeActivity? = activity as? HomeActivity
        activity?.showBottomNavigation()
    }

    /**
     * Relies on requireView, so it must run only after the view exists, which is why it is called
     * from viewInitialization after super.
     */
    private fun setupView() {
        requireView().findViewById<View>(R.id.header).findViewById<TextView>(UiR.id.tvHeaderText).text =
            getString(UiR.string.order_history)
        Visibility(false, requireView().findViewById<View>(R.id.header).findViewById<View>(UiR.id.ivSearch))
        requireView().findViewById<View>(R.id.header).findViewById<ImageView>(UiR.id.ivClose).setImageDrawable(
            resources.getDrawable(
                R.drawable.back
            )
        )
        // The close icon is reused as a back arrow that hands off to the activity's back handling.
        requireView().findViewById<View>(R.id.header).findViewById<ImageView>(UiR.id.ivClose).setOnClickListener {
            activity?.onBackPressed()
        }
        requireView().findViewById<View>(R.id.header).findViewById<ImageView>(UiR.id.ivClose).visibility =
            View.VISIBLE


        requireView().findViewById<RecyclerView>(R.id.rvOrder).layoutManager = LinearLayoutManager(
            requireView().findViewById<RecyclerView>(R.id.rvOrder).context
        )
        mAdapter = OrderHistoryAdapter()
        requireView().findViewById<RecyclerView>(R.id.rvOrder).adapter = mAdapter


        // Logs the analytics event with source "app" before opening the plan purchase screen.
        requireView().findViewById<AppCompatButton>(R.id.btn_explore_plans).setSafeOnClickListener {

            AnalyticsUtils.logEvent(
                "screen_launched_explore_plans",
                hashMapOf("source" to "app")
            )

            val intent = Intent(requireActivity(), PlanPurchaseActivity::class.java)
            startActivity(intent)

        }


    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_order_history
    }


    override fun onOrderHistoryResponse(data: List<OrderWrap>?) {
        if (!data.isNullOrEmpty()) {
            Visibility(false, requireView().findViewById<ConstraintLayout>(R.id.layout_placeholder))
            Visibility(true, requireView().findViewById<RecyclerView>(R.id.rvOrder))
            // With no current user this returns after the list is made visible but before the
            // adapter is updated, leaving the adapter's previous contents on screen.
            val user = UserRepository.getCurrentUser()?.user ?: return
            // True only when the user has a current purchase and the plan status is not expired.
            val showExplorePlansFooter = user.currPurchase != null && user.current_plan_status != PlanState.Expired.value

            val listItems = data.map {
                OrderItemCell(it)

            }.toMutableList<Cell>()


            // A single order gets no separator. For example, three orders with the flag true give
            // [order0, previous, order1, order2], and with it false give [previous, order0,
            // order1, order2].
            if (data.size > 1) {

                // On top there will be maximum 1 active plan and on the bottom there will be maximum n-1 previous plans.
                // this index determines the position where we have to add the previous plan button.
                val previousPlanButtonPosition = if (showExplorePlansFooter) 1 else 0

                listItems.add(previousPlanButtonPosition, OrderPreviousItemCell())

            }

            mAdapter?.update(listItems)
        } else {
            // Covers both a null list and an empty one.
            Visibility(true, requireView().findViewById<ConstraintLayout>(R.id.layout_placeholder))
            Visibility(false, requireView().findViewById<RecyclerView>(R.id.rvOrder))
        }
    }

    override fun showErrorDialog() {
        // Non-cancellable alert whose only button has an empty handler, so the button is the only
        // way to dismiss it.
        DialogPopup
            .setTitle(getString(UiR.string.alert))
            .setMessage(getString(R.string.error_message))
            .isCancellable(false)
            .setPositiveButtonText(getString(UiR.string.okay)) { }
            .show(childFragmentManager)
    }

}
