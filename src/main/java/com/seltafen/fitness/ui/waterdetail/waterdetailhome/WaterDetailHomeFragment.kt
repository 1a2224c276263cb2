/*
 * Shows one day's water intake: newInstance packs a date and week id into the arguments, and
 * viewInitialization hands them to the viewModel before requesting the title date and water
 * details. setList and setAvlMaxWater override base-class hooks and fill the log list and the wave
 * header. Taps go through onClick, which opens settings or add-water fragments, goes back or
 * quick-adds water. onCellClick opens AddWaterFragment for a tapped log row, and every fragment
 * opens in addWaterFrame.
 */
package com.seltafen.fitness.ui.waterdetail.waterdetailhome

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.cell.homeActivity.WaterHomeListCell
import com.seltafen.fitness.modules.home.view.AbstractWaterDetailHomeFragment
import com.seltafen.fitness.modules.home.view.customview.WaveLoadingView
import com.seltafen.fitness.support.extension.addSeparator
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.extension.toggleVisibility
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.seltafen.fitness.ui.waterdetail.adapter.WaterHomeListAdapter
import com.seltafen.fitness.ui.waterdetail.addwater.AddWaterFragment
import com.seltafen.fitness.ui.waterdetail.watersettings.WaterSettingsFragment
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.hubspot.HubSpotManager
import com.seltafen.repository.util.AnalyticsUtils
import com.seltafen.repository.util.ConfigUtils

class WaterDetailHomeFragment : AbstractWaterDetailHomeFragment(), FragmentNavigation,
    View.OnClickListener, OnCellClickListner {

    companion object {

        /**
         * The "selectedDate" and "weekId" keys must match the ones viewInitialization reads back.
         */
        fun newInstance(date: String, weekId: String): WaterDetailHomeFragment {
            val fragment = WaterDetailHomeFragment()
            val bundle = Bundle()
            bundle.putString("selectedDate", date)
            bundle.putString("weekId", weekId)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_water_detail_home
    }

    override fun statusBarColor(): Int {
        return R.color.water_blue
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        requireView().findViewById<WaveLoadingView>(R.id.waveLoadingView).setAnimDuration(6000)
        // With no arguments, neither setter runs. A missing key gives an empty string.
        arguments?.let {
            val selectedDate = it.getString("selectedDate", "")
            viewModel.setSelectedDate(selectedDate)
            val weekId = it.getString("weekId", "")
            viewModel.setWorkoutWeekId(weekId)
        }
        // The date and week id are set above, before the title date and water details are
        // requested here.
        requireView().findViewById<AppCompatTextView>(R.id.dateText).text = viewModel.getTitleDate()
        viewModel.getWaterDetails()
        setValues()
        requireView().findViewById<AppCompatImageView>(R.id.ivEdit).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener(this)
        requireView().findViewById<View>(R.id.waterHeaderLayout)
            .findViewById<WaveLoadingView>(R.id.waveLoadingView).setOnClickListener(this)
        requireView().findViewById<View>(R.id.waterHeaderLayout)
            .findViewById<AppCompatButton>(R.id.btnAddWater).setOnClickListener(this)
        val waterColors = ConfigUtils.getWaterColors()
        requireView().findViewById<AppCompatImageView>(R.id.appCompatImageView2).background =
            ViewUtils.getGradientDrawable(
                waterColors, GradientDrawable.Orientation.TR_BL,
                dipToPixels(requireActivity(), 0F).toFloat()
            )
        // The screen-view event is logged every time viewInitialization runs.
        AnalyticsUtils.logEvent("screen_view",
            hashMapOf("screen_name" to "water")
        )

    }


    override fun setList(list: List<Cell>) {
        // An empty list shows the tvNoLogs label, and a non-empty list hides it.
        if(list.size != 0) {
            requireView().findViewById<TextView>(R.id.tvNoLogs).toggleVisibility(false)
        } else{
            requireView().findViewById<TextView>(R.id.tvNoLogs).toggleVisibility(true)

        }
        // Each call builds a new adapter and layout manager. Passing the fragment as the listener
        // routes row taps to onCellClick.
        val baseRecyclerAdapter = WaterHomeListAdapter(this@WaterDetailHomeFragment)
        requireView().findViewById<RecyclerView>(R.id.water_detail_recyclerview).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.water_detail_recyclerview).adapter =
            baseRecyclerAdapter
        baseRecyclerAdapter.setData(list)
    }

    override fun setAvlMaxWater(avlWater: Double?, maxWater: Double?) {
        // With no maximum, the wave drops to 0 and the method returns early, so both header labels
        // keep their previous text.
        if (maxWater == null) {
            requireView().findViewById<WaveLoadingView>(R.id.waveLoadingView).setProgressValue(0)
            return
        }
        requireView().findViewById<View>(R.id.waterHeaderLayout)
            .findViewById<AppCompatTextView>(R.id.tvAvailableWater).text =
            (avlWater?.localUnit("water") ?: 0.0).format(1).localeDouble().addSeparator()
        // Only when the viewModel requires no water and the current user has no "defaultWater"
        // default is the unit shown alone. Otherwise the label reads " / target unit".
        if (!viewModel.waterRequired && UserRepository.getCurrentUser()?.user?.defaults?.get(
                "defaultWater"
            ) == null
        ) {
            requireView().findViewById<View>(R.id.waterHeaderLayout)
                .findViewById<AppCompatTextView>(R.id.tvMaxWater).text =
                " ${"water".localUnit()}"
        } else {
            requireView().findViewById<View>(R.id.waterHeaderLayout)
                .findViewById<AppCompatTextView>(R.id.tvMaxWater).text =
                " / ${
                    maxWater.localUnit("water").format(1).localeDouble().addSeparator()
                } ${"water".localUnit()}"
        }

        // A null avlWater leaves the wave's progress unchanged. For example, 250 of 2000 gives
        // 12.5, which truncates to 12, while 10 of 2000 gives 0.5, which truncates to 0 and so
        // becomes -3.
        avlWater?.let {
            // Progress that truncates to 0% is passed as -3
            requireView().findViewById<WaveLoadingView>(R.id.waveLoadingView).setProgressValue(
                if (((it / maxWater) * 100).toInt() == 0) -3
                else ((it / maxWater) * 100).toInt()
            )
        }
    }

    override fun onClick(v: View?) {
        // The view id is compared with ids looked up again on every click, and a null view matches
        // no branch.
        when (v?.id) {
            requireView().findViewById<AppCompatImageView>(R.id.ivEdit).id -> {
                // If the fragment has no activity, nothing opens.
                activity?.let {
                    addFragments(
                        it as BaseActivity<*>, WaterSettingsFragment(), R.id.addWaterFrame, true, false,
                        true
                    )
                }
            }
            requireView().findViewById<View>(R.id.waterHeaderLayout)
                .findViewById<AppCompatButton>(R.id.btnAddWater).id -> {
                activity?.let {
                    addFragments(
                        it as BaseActivity<*>, AddWaterFragment(), R.id.addWaterFrame, true, false,
                        true
                    )
                }
            }
            requireView().findViewById<AppCompatImageView>(R.id.ivBack).id -> {
                activity?.onBackPressed()
            }
            // A tap on the wave logs the analytics and HubSpot events first, then asks the
            // viewModel for a quick add.
            requireView().findViewById<View>(R.id.waterHeaderLayout)
                .findViewById<WaveLoadingView>(R.id.waveLoadingView).id -> {
                AnalyticsUtils.logEvent(
                    "water_entry_quick_logged",
                    hashMapOf(
                        "water_volume" to viewModel.volume
                            .toString(),
                        "target_volume" to viewModel.maximumWater
                            .toString(),
                        "water_assigned_date" to viewModel.getWaterAssignedDate()
                            .toString()

                    ),
                )
                HubSpotManager.logHubSpotEvent("client_logged_water")
                viewModel.addWater(quickAdd = true)

            }
        }
    }

    /**
     * Only WaterHomeListCell cells are handled, and any other cell is ignored.
     */
    override fun onCellClick(cell: Cell) {
        when (cell) {
            is WaterHomeListCell -> {
                // requireActivity throws when the fragment is not attached, whereas onClick skips
                // the action through activity?.let.
                addFragments(
                    requireActivity() as BaseActivity<*>,
                    AddWaterFragment.newInstance(cell),
                    R.id.addWaterFrame, true, false, true
                )
            }
        }
    }

}
