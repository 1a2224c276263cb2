/*
 * Lists testimonials from the activity-shared IntroViewModel and opens the author's Instagram
 * profile when one is tapped. viewInitialization attaches a TestimonialAdapter, observes
 * testimonialCells and then requests them with viewModel.testimonialCells(). Each emitted list is
 * reordered so that selectedTestimonialItem, if set, comes first. onCellClick turns the cell's
 * handle into a profile URL, trying the Instagram app before a plain web link.
 */
package com.seltafen.fitness.intro.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.intro.IntroViewModel
import com.seltafen.fitness.intro.TestimonialItemCell
import com.seltafen.fitness.intro.adapters.TestimonialAdapter
import com.seltafen.fitness.intro.instaHandle
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class TestimonialFragment : BaseFragment<IntroViewModel>(), OnCellClickListner {

  override val viewModel by sharedViewModel<IntroViewModel>()

  companion object {
    fun instance(): TestimonialFragment {
      return TestimonialFragment()
    }
  }

  override fun getLayoutRes(): Int {
    return R.layout.fragment_testimonial
  }

  override fun navigationBarColor(): Int {
    return R.color.white
  }

  override fun statusBarColor(): Int {
    return R.color.white
  }

  override fun viewInitialization(view: View) {
    super.viewInitialization(view)
    val adapter = TestimonialAdapter(this)
    requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
      LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
    requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    // With a selection the list is copied, the first equal element removed and the selection
    // inserted at index 0: [A, B, C] with B selected becomes [B, A, C]. A selection missing from
    // the list is still prepended, so [A, C] becomes [B, A, C].
    viewModel.testimonialCells.observe(viewLifecycleOwner) { list ->
      viewModel.selectedTestimonialItem?.let { selectedItem ->
        val newList = list.toMutableList()
        newList.remove(selectedItem)
        newList.add(0, selectedItem)
        adapter.update(newList)
      } ?: kotlin.run {
        adapter.update(list)
      }
    }
    viewModel.testimonialCells()
    requireView().findViewById<AppCompatImageView>(R.id.ivBack)
      .setOnClickListener { activity?.onBackPressed() }
  }

  override fun onCellClick(cell: Cell) {
    when (cell) {
      is TestimonialItemCell -> {
        // The click is ignored when the cell has no handle or instaHandle() yields null.
        val handle = cell.handle?.instaHandle() ?: return
        val uri =
          Uri.parse("http://instagram.com/_u/" + handle)
        val likeIng = Intent(Intent.ACTION_VIEW, uri)
        // Restricting the intent to the Instagram package makes startActivity throw
        // ActivityNotFoundException when that app is absent, which triggers the fallback below.
        likeIng.setPackage("com.instagram.android")
        try {
          startActivity(likeIng)
        } catch (e: ActivityNotFoundException) {
          // The fallback drops the _u/ segment and the package restriction, so any app that
          // handles the web URL may open it.
          startActivity(
            Intent(
              Intent.ACTION_VIEW,
              Uri.parse("http://instagram.com/" + handle)
            )
          )
        }
      }
    }
  }
}
