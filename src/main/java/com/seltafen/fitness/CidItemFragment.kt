/*
 * Shows a vertical list of CID cells from the GettingStartedViewModel and lets the user pick one.
 * The view model is shared with the host activity, so the cid posted to cidSelectObserver reaches
 * observers there. Picking a row shows loading, stores the cid through the view model, sets
 * TrainerRepository.trainer, and then posts the cid.
 */
package com.seltafen.fitness

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.onboarding.cell.CidItemCell
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.GettingStartedViewModel
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.seltafen.repository.core.TrainerRepository
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class CidItemFragment : BaseFragment<GettingStartedViewModel>(), OnCellClickListner {
    override fun getLayoutRes(): Int {
        return R.layout.fragment_cid_item
    }

    override val viewModel: GettingStartedViewModel by sharedViewModel()

    companion object {
        fun instance(): CidItemFragment {
            return CidItemFragment()
        }
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        val adapter = CidItemAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // The list is filled once during view setup. Later changes to the view model's cells only
        // show if update is called again.
        adapter.update(viewModel.getCidCells())
        requireView().findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onCellClick(cell: Cell) {
        showLoading(true)
        // Only CidItemCell rows may reach this listener; any other Cell type fails the cast.
        viewModel.setUserCidForCommonApp((cell as CidItemCell).cid)
        TrainerRepository.trainer = cell.trainerWrap
        // The cid is posted last, so the stored cid and the trainer are already set when observers
        // react. postValue delivers the value on the main thread later.
        viewModel.cidSelectObserver.postValue(cell.cid)

    }


}
