/*
 * Shows the water settings screen: a vertical list backed by WaterSettingAdapter, filled from
 * getSettingList() of the base fragment, under a top bar whose title and back arrow are made
 * visible. Tapping Save runs two EditTextValidator checks on the adapter. Only when both pass does
 * it hand the adapter's items to viewModel.updateSingleGlassVolume and leave the screen; otherwise
 * the screen stays open and nothing else happens here.
 */
package com.seltafen.fitness.ui.waterdetail.watersettings

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.view.AbstractWaterSettingsFragment
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.utils.EditTextValidator

class WaterSettingsFragment : AbstractWaterSettingsFragment(), FragmentNavigation {
    override fun getLayoutRes(): Int {
        return R.layout.fragment_water_settings
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // The same adapter instance is kept so that the Save handler can validate and read the
        // items the user edited in the list.
        val adapterWS = WaterSettingAdapter()
        requireView().findViewById<RecyclerView>(R.id.rvWaterSetting).layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvWaterSetting).adapter = adapterWS
        adapterWS.setData(getSettingList())

        val topView = view.findViewById<View>(com.dgates.app.R.id.topView)
        val ivBack = topView.findViewById<ImageView>(com.dgates.app.R.id.iv_back)
        val ivEnd = topView.findViewById<ImageView>(com.dgates.app.R.id.iv_end)
        val tvTitle = topView.findViewById<TextView>(com.dgates.app.R.id.tv_title)
        tvTitle.visibility = View.VISIBLE
        ivBack.visibility = View.VISIBLE
        tvTitle.text = getString(R.string.water_settings_title)
        ivBack.setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<AppCompatButton>(R.id.btnSave)
            .setOnClickListener {
                // The && short-circuits, so the non-zero check runs only after the empty-input
                // check has returned true.
                if (EditTextValidator.checkEmptyInput(adapterWS) && EditTextValidator.checkNonZeroValues(
                        adapterWS
                    )
                ) {
                    // The update is issued before navigating back, so leaving the screen never
                    // skips the save once validation has passed.
                    viewModel.updateSingleGlassVolume(adapterWS.items)
                    activity?.onBackPressed()
                }
            }
    }
}
