/*
 * Shows the intro FAQ as a vertical list driven by the activity-shared IntroViewModel.
 * viewInitialization connects a FAQAdapter to the RecyclerView. It then observes two streams:
 * faqCells replaces the whole list, and updateCellIndex redraws one row. Only after that does it
 * call viewModel.faqCells() to request data. A tap flips a FAQItemCell's isExpanded and passes the
 * cell to updateFaqItem. The row on screen changes only when updateCellIndex later emits its
 * position.
 */
package com.seltafen.fitness.intro.fragments

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.intro.FAQItemCell
import com.seltafen.fitness.intro.IntroViewModel
import com.seltafen.fitness.intro.adapters.FAQAdapter
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class FAQFragment : BaseFragment<IntroViewModel>(), OnCellClickListner {
    /**
     * sharedViewModel scopes the IntroViewModel to the host activity, so this list and the other
     * intro fragments read and write the same instance.
     */
    override val viewModel by sharedViewModel<IntroViewModel>()

    companion object {
        fun instance(): FAQFragment {
            return FAQFragment()
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_faq
    }

    override fun navigationBarColor(): Int {
        return R.color.white
    }

    override fun statusBarColor(): Int {
        return R.color.white
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        val adapter = FAQAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        viewModel.faqCells.observe(viewLifecycleOwner) { cells ->
            adapter.update(cells)
        }

        // A null index is ignored. An index at or past the adapter's item count is also dropped so
        // notifyItemChanged never targets a missing position: index 5 with 3 items does nothing.
        viewModel.updateCellIndex.observe(viewLifecycleOwner) { index ->
            index?.let {
                if (it < adapter.items.size) {
                    adapter.notifyItemChanged(it)
                }
            }
        }

        // Called after both observers are attached, so whatever the request produces reaches this
        // adapter.
        viewModel.faqCells()
        requireView().findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener { activity?.onBackPressed() }
    }

    override fun onCellClick(cell: Cell) {
        when (cell) {
            is FAQItemCell -> {
                // The flag is toggled on the clicked cell object itself before the view model is
                // told about it; tapping twice restores the original state.
                cell.isExpanded = !cell.isExpanded
                viewModel.updateFaqItem(cell)
            }
        }
    }
}
