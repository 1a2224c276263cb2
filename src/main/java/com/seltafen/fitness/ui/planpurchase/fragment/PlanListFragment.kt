/*
 * Shows a list of purchasable plans and sends the user on to plan detail, checkout, chat or a
 * reload. The base fragment hands cells to onPackResponse. filterPacks narrows them by the
 * gateway's disableSubscription flag and by an optional plan id list taken from the arguments. The
 * result then either fills the adapter, opens the detail screen directly when exactly one plan is
 * left, or shows the chat-based error state when none are left. Taps come back through the adapter
 * listener: a plan tap logs an event and shows PlanDetailFragment, and an option tap logs checkout
 * events and calls viewModel.getUserIdToken.
 */
package com.seltafen.fitness.ui.planpurchase.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.chat.ChatActivity
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.modules.analytics.FacebookAnalytics
import com.seltafen.fitness.modules.analytics.FacebookEvent
import com.seltafen.fitness.modules.purchase.cell.PlanOptionsCell
import com.seltafen.fitness.modules.purchase.cell.PlanPurchaseCell
import com.seltafen.fitness.modules.purchase.view.AbstractPlanListFragment
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R as UiR
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.planpurchase.adapter.PlanPurchaseAdapter
import com.seltafen.repository.data.PackPaymentMode
import com.seltafen.repository.util.AnalyticsUtils

class PlanListFragment : AbstractPlanListFragment(),
    View.OnClickListener,
    FragmentNavigation,
    PlanPurchaseAdapter.PackPurchaseInteractionListener {

    /**
     * Created in setupView, so it stays null until viewInitialization runs; setData through the
     * safe call is silently skipped before then.
     */
    var mAdapter: PlanPurchaseAdapter? = null

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

        setupView()
        setupListener()
    }

    private fun setupView() {
        // Each view!! throws if this runs before the view exists or after it is destroyed.
        view!!.findViewById<View>(R.id.headerView)
            .findViewById<AppCompatImageView>(R.id.iv_back).visibility = View.VISIBLE
        view!!.findViewById<View>(R.id.headerView)
            .findViewById<AppCompatTextView>(R.id.tv_title).visibility = View.VISIBLE
        view!!.findViewById<View>(R.id.headerView).findViewById<AppCompatTextView>(R.id.tv_title).text =
            activity?.keyToString("explorePlans", R.string.explorePlansTitle)

        mAdapter = PlanPurchaseAdapter(this)

        with(view!!.findViewById<RecyclerView>(R.id.rvPack)) {
            layoutManager = LinearLayoutManager(context)
            adapter = mAdapter
        }
    }

    private fun setupListener() {
        view!!.findViewById<View>(R.id.headerView)
            .findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener {
                requireActivity().onBackPressed()
            }
    }

    override fun onPackResponse(data: List<Cell>) {
        filterPacksAndSetAdapter(data)
    }

    /**
     * The single-plan shortcut is checked only when the filtered list is not empty. With
     * OPEN_DETAIL_IF_SINGLE true, one remaining plan opens detail and the adapter is never filled,
     * while two or more plans are listed as usual.
     */
    private fun filterPacksAndSetAdapter(data: List<Cell>) {
        val filtered = filterPacks(data)
        if (filtered.isNotEmpty()) {
            if (arguments?.getBoolean(OPEN_DETAIL_IF_SINGLE, false) == true && filtered.size == 1) {
                openDetailWithClearStack(filtered[0])
                return
            }
            mAdapter?.setData(filtered)
        } else {
            showNoPackErrorState()
        }
    }

    private fun filterPacks(data: List<Cell>):List<Cell>{
        var filteredList = data
        // The filter reassigns planOptions on the cell objects themselves, so the cells in the
        // incoming list are changed too. A cell with a ONE_TIME option and a subscription option
        // keeps only the ONE_TIME one. A cell with only subscription options is dropped, and so is
        // every cell that is not a PlanPurchaseCell.
        if (viewModel.paymentGateway?.disableSubscription == true) {
            filteredList = filteredList.filter { cell ->
                if (cell is PlanPurchaseCell) {
                    val oneTimeOptions = cell.planOptions?.filter { it ->
                        it.planOption.mode() == PackPaymentMode.ONE_TIME.value
                    }
                    cell.planOptions = oneTimeOptions
                    !cell.planOptions.isNullOrEmpty()
                } else {
                    false
                }
            }
        }

        // When no id list was passed this is null and nothing is filtered by id. An empty list
        // removes every cell, which leads to showNoPackErrorState.
        val idList = arguments?.getStringArrayList(PLAN_ID_LIST)
        if (idList != null) {
            filteredList = filteredList.filter {
                (it as? PlanPurchaseCell)?.let { cell ->
                    idList.contains(cell.packWrap.id)
                } ?: false
            }
        }
        return filteredList
    }

    private fun showNoPackErrorState() {
        val errorLayout = view!!.findViewById<View>(R.id.layout_error)

        errorLayout.findViewById<AppCompatImageView>(R.id.iv_error).setImageResource(UiR.drawable.ic_chat_bubbles)
        errorLayout.findViewById<AppCompatTextView>(R.id.tv_title).text =
            requireActivity().keyToString("planNotAvailableTitle", UiR.string.connectCardTitle)
        errorLayout.findViewById<AppCompatTextView>(R.id.tv_subtitle).text =
            requireActivity().keyToString("planNotAvailableSubtitle", UiR.string.connectCardDescription)
        Visibility(true, errorLayout)

        // In this state the button opens ChatActivity with a slide transition rather than retrying
        // the load.
        errorLayout.findViewById<AppCompatButton>(R.id.btn_retry).setSafeOnClickListener {
            val intent = Intent(requireActivity(), ChatActivity::class.java)
            startActivity(intent)
            requireActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
        }
    }

    override fun showErrorDialog(errorMessage: String?) {
        val errorView = view!!.findViewById<View>(R.id.layoutNoInternet)
        errorView.findViewById<AppCompatTextView>(R.id.tvNoInternetTitle).text =
            requireActivity().keyToString("planNotAvailableTitle", R.string.planNotAvailableTitle)
        errorView.findViewById<AppCompatTextView>(R.id.tvNoInternetInfo).text =
            requireActivity().keyToString("planNotAvailableSubtitle", UiR.string.planNotAvailableSubtitle)
        errorView.findViewById<AppCompatButton>(R.id.btnReload).text = getString(UiR.string.retry)

        Visibility(true, errorView)

        // The reload button calls viewModel.getPackLiveData again; this view is not hidden here.
        errorView.findViewById<AppCompatButton>(R.id.btnReload).setSafeOnClickListener {
            viewModel.getPackLiveData()
        }
    }

    override fun onCellClicked(cell: Cell) {
        if (cell !is PlanPurchaseCell)
            return

        // Plan selected event.
        AnalyticsUtils.logEvent(
            "plan_selected", hashMapOf(
                "source" to "app",
                "plan_id" to cell.packWrap.id,
            )
        )

        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        startFragment(
            requireActivity() as BaseActivity<*>,
            UiR.id.container,
            PlanDetailFragment.newInstance(cell.packWrap.id)
        )
    }

    /**
     * This logs the same plan_selected event as onCellClicked but uses startWithClearBackStack. It
     * is reached only from the single-plan shortcut, so the list itself is never shown.
     */
    fun openDetailWithClearStack(cell: Cell) {
        if (cell !is PlanPurchaseCell)
            return

        // Plan selected event.
        AnalyticsUtils.logEvent(
            "plan_selected", hashMapOf(
                "source" to "app",
                "plan_id" to cell.packWrap.id,
            )
        )

        startWithClearBackStack(
            requireActivity() as BaseActivity<*>,
            UiR.id.container,
            PlanDetailFragment.newInstance(cell.packWrap.id)
        )
    }

    /**
     * Cells other than PlanPurchaseCell are ignored. The gateway field falls back to an empty
     * string when there is no payment gateway.
     */
    override fun onPackOptionSelected(cell: Cell, option: PlanOptionsCell) {
        if (cell !is PlanPurchaseCell)
            return

        // Plan purchase started
        AnalyticsUtils.logEvent(
            "plan_purchase_started", hashMapOf(
                "source" to "app",
                "plan_id" to cell.packWrap.id,
                "pricing_option_id" to option.planOption.id(),
                "pricing_option_type" to option.planOption.mode(),
                "gateway" to viewModel.paymentGateway?.displayValue.orEmpty(),
            )
        )

        FacebookAnalytics.log(FacebookEvent.InitiateCheckout)
        // The chosen option and true are handed to the view model, which carries checkout on from
        // here.
        viewModel.getUserIdToken(option, true)
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_pack_list
    }

    override fun onClick(v: View?) {
    }

    companion object {
        const val PLAN_ID_LIST = "plan_list"

        //use to open directly package detail screen in case of only one item after filter
        const val OPEN_DETAIL_IF_SINGLE = "open_detail"

        /**
         * Both arguments are optional. A null planIdList is stored as null, so filterPacks reads
         * null back and skips id filtering.
         */
        fun newInstance(planIdList: ArrayList<String> ?= null, showDetailIfSingle : Boolean = false) =
            PlanListFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList(PLAN_ID_LIST, planIdList)
                    putBoolean(OPEN_DETAIL_IF_SINGLE, showDetailIfSingle)
                }
            }
    }
}
