/*
 * Lets the user log a new water entry or change or delete an existing one. When the fragment is
 * built by newInstance with a WaterHomeListCell, getBundleData fills the rows from that entry and
 * stores its timestamp and quantities in fields. Otherwise getAddWaterList builds empty rows
 * stamped with the current time. onClick reads those fields. In edit mode, save removes the old
 * entry, waits for the removal response, stores the edited rows as a new entry and goes back. In
 * add mode, save calls addWater directly, and the delete icon only removes the entry.
 */
package com.seltafen.fitness.ui.waterdetail.addwater

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.cell.homeActivity.AddWaterCell
import com.seltafen.fitness.modules.home.cell.homeActivity.WaterHomeListCell
import com.seltafen.fitness.modules.home.view.AbstractAddWaterFragment
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.waterdetail.addwater.adapter.AddWaterAdapter
import com.seltafen.fitness.utils.EditTextValidator
import com.seltafen.repository.components.serverUnit
import com.seltafen.repository.hubspot.HubSpotManager
import com.seltafen.repository.util.AnalyticsUtils
import com.seltafen.repository.util.UnitUtils
import com.google.firebase.Timestamp
import java.util.Date

class AddWaterFragment : AbstractAddWaterFragment(), View.OnClickListener, FragmentNavigation {

    lateinit var rvAdapter: AddWaterAdapter
    var inputFormat = "hh:mm a"
    /**
     * newInstance, viewInitialization, onClick and getBundleData all use this key, and its
     * presence in the arguments is what selects edit mode.
     */
    val BUNDLE_CELL_CONST = "cell"
    var cell: WaterHomeListCell? = null
    private var TIME_TEXT = "Time"
    private var WATER_INTAKE = "Water Intake"
    /**
     * This starts as the current time. In edit mode getBundleData overwrites it with the entry's
     * timestamp, which becomes null if the cell or its data has none.
     */
    var timeStamp: Timestamp? = Timestamp.now()
    var waterQty: String = ""
    var waterQtyActual: String = ""

    companion object {
        fun newInstance(cell: WaterHomeListCell): AddWaterFragment {
            val fragment = AddWaterFragment()
            val args = Bundle()
            // The key is an instance val, so it is read through the new fragment object rather
            // than the companion.
            args.putSerializable(fragment.BUNDLE_CELL_CONST, cell)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutRes() = R.layout.fragment_add_water

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

        val date = Date()
        // The formatted time is used only for the rows of a new entry.
        val time = DateHelper.format(inputFormat, date).replace("AM", "am").replace("PM", "pm")
        rvAdapter = AddWaterAdapter()
        requireView().findViewById<RecyclerView>(R.id.rv_add_water)?.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_add_water)?.adapter = rvAdapter

        view.findViewById<View>(com.dgates.app.R.id.headerView)!!.apply {
            val ivBack: ImageView = this.findViewById(com.dgates.app.R.id.iv_back)
            val ivEnd: ImageView = this.findViewById(com.dgates.app.R.id.iv_end)
            val tvTitle: TextView = this.findViewById(com.dgates.app.R.id.tv_title)
            tvTitle.visibility = View.VISIBLE
            ivBack.visibility = View.VISIBLE
            ivEnd.setImageResource(R.drawable.ic_delete)
            tvTitle.text = viewModel.getTitleDate()
            // The same arguments check in onClick picks the remove-then-save path, so the two
            // checks must stay in step.
            if (arguments != null
                && requireArguments().containsKey(BUNDLE_CELL_CONST)
            ) {
                rvAdapter.setData(getBundleData())
                ivEnd.visibility = View.VISIBLE
            } else {
                rvAdapter.setData(getAddWaterList(time))
                ivEnd.visibility = View.GONE
            }

            // The save button, back arrow and delete icon all share onClick, which tells them
            // apart by view id.
            requireView().findViewById<AppCompatButton>(R.id.button_save)!!
                .setOnClickListener(this@AddWaterFragment)
            ivBack.setOnClickListener(this@AddWaterFragment)
            ivEnd.setOnClickListener(this@AddWaterFragment)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.dgates.app.R.id.button_save -> {
                // Nothing happens when the validator reports empty input.
                if (EditTextValidator.checkEmptyInput(rvAdapter)) {
                    if (arguments != null
                        && requireArguments().containsKey(BUNDLE_CELL_CONST)
                    ) {
                        KeyboardUtil.hideKeyboard(requireActivity())
                        // A disabled button receives no further clicks, so only one removal is
                        // sent while the response is pending.
                        v?.isEnabled = false
                        viewModel.removeElement(timeStamp!!, waterQtyActual)
                        // The new entry is saved only after the removal response emits. The
                        // observer is bound to the view lifecycle, so it stops once the view is
                        // destroyed.
                        viewModel.getWaterRemovedResponse().observe(viewLifecycleOwner) {

                            AnalyticsUtils.logEvent(
                                "water_entry_deleted",
                                hashMapOf(
                                    "water_volume" to waterQty,
                                    "target_volume" to "${viewModel.maximumWater}",
                                    "water_assigned_date" to viewModel.getWaterAssignedDate()
                                        .toString()
                                )
                            )

                            var value =
                                viewModel.getTimeAndWater(rvAdapter.getItems())
                            // The quantity, which checkEmptyInput rewrote in US number form, is
                            // converted with serverUnit() before storing, and the same converted
                            // value is logged below.
                            viewModel.saveWaterValuesToFirestore(
                                value.first!!,
                                value.second!!.toDouble().serverUnit("water")
                            )
                            AnalyticsUtils.logEvent(
                                "water_entry_custom_logged",
                                hashMapOf(
                                    "water_volume" to "${value.second!!.toDouble().serverUnit("water")}",
                                    "target_volume" to "${viewModel.maximumWater}",
                                    "water_assigned_date" to viewModel.getWaterAssignedDate()
                                        .toString()
                                )
                            )
                            HubSpotManager.logHubSpotEvent("client_logged_water")

                            // The screen is left from inside the observer, so it closes only once
                            // removal and save have been sent.
                            activity?.onBackPressed()
                        }
                    } else {
                        // The add path logs the volume computed from the rows and leaves out
                        // target_volume, which the edit path sends.
                        AnalyticsUtils.logEvent(
                            "water_entry_custom_logged",
                            hashMapOf(
                                "water_volume" to "${
                                    viewModel.getSavedWaterVolume(
                                        rvAdapter.getItems()
                                    )
                                }",
                                "water_assigned_date" to viewModel.getWaterAssignedDate()
                                    .toString()
                            )
                        )
                        HubSpotManager.logHubSpotEvent("client_logged_water")
                        // The rows are passed on unconverted here; the edit path converts the
                        // quantity itself before saving.
                        viewModel.addWater(rvAdapter.getItems())

                        activity?.onBackPressed()
                    }
                }
            }
            // Back pops this fragment without saving or removing anything.
            com.dgates.app.R.id.iv_back ->
                popCurrentFragment(activity as BaseActivity<*>)
            // Unlike save, delete does not wait for the removal response before going back.
            com.dgates.app.R.id.iv_end -> {
                viewModel.removeElement(timeStamp!!, waterQtyActual)
                AnalyticsUtils.logEvent(
                    "water_entry_deleted",
                    hashMapOf(
                        "water_volume" to waterQty,
                        "target_volume" to "${viewModel.maximumWater}",
                        "water_assigned_date" to viewModel.getWaterAssignedDate().toString()
                    )
                )
                activity?.onBackPressed()
            }
        }
    }

    /**
     * This must run before onClick, because it fills timeStamp, waterQty and waterQtyActual from
     * the cell in the arguments.
     */
    private fun getBundleData(): List<Cell> {
        arguments?.let {
            val serializableBundle = it.getSerializable(BUNDLE_CELL_CONST)
            // The cast throws ClassCastException if the stored value is not a WaterHomeListCell,
            // but newInstance stores only that type.
            cell = serializableBundle as WaterHomeListCell
        }
        val lst = arrayListOf<Cell>()
        val date = cell?.waterDetailData?.secondaryValue
        // waterQty is the one-decimal analytics value; the row gets the amount in the device's
        // number form, which AddWaterDelegate reads back. waterQtyActual keeps the unformatted
        // value for removal.
        waterQty = cell?.waterDetailData?.primaryValue?.format(1)?.localeDouble().toString()
        waterQtyActual = cell?.waterDetailData?.primaryValue?.toString() ?: ""
        timeStamp = cell?.waterDetailData?.timestamp

        // The time row is added only when the entry has a non-blank secondary value. It cannot be
        // edited, so only the quantity can change.
        if (!date.isNullOrBlank())
            lst.add(
                AddWaterCell(
                    hint = TIME_TEXT,
                    title = getString(R.string.time),
                    text = date,
                    value = TIME_TEXT,
                    inputType = InputType.TYPE_CLASS_NUMBER,
                    showDeleteIcon = true,
                    isEditable = false,
                    showSuffix = false
                )
            )

        // The quantity row accepts decimal and signed input, and its shown text is the primary
        // value formatted to one decimal.
        if (!waterQty.isNullOrBlank())
            lst.add(
                AddWaterCell(
                    hint = WATER_INTAKE,
                    title = getString(R.string.waterIntake),
                    text = cell?.waterDetailData?.primaryValue?.format(1),
                    value = UnitUtils.getUnitSuffix(UnitUtils.UnitMap.MEAL_VOLUME),
                    suffix = UnitUtils.getUnitSuffix(UnitUtils.UnitMap.MEAL_VOLUME),
                    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED,
                    isEditable = true,
                    showSuffix = true
                )
            )

        // The list holds zero, one or two rows, depending on which values the cell carries.
        return lst
    }
}
