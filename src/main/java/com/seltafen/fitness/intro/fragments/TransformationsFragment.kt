/*
 * Lists before-and-after transformations from the activity-shared IntroViewModel and links each
 * one to an Instagram profile. viewInitialization builds a TransformationsAdapter with the hosting
 * activity, observes transformationCells and then calls viewModel.transformationCells() to fetch
 * them. selectedTransformationItem, when present, is moved to the top of every emitted list.
 * Tapping a TransformationItemCell opens its handle in the Instagram app, or on the web if the app
 * cannot be found.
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
import com.seltafen.fitness.intro.TransformationItemCell
import com.seltafen.fitness.intro.adapters.TransformationsAdapter
import com.seltafen.fitness.intro.instaHandle
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class TransformationsFragment : BaseFragment<IntroViewModel>(), OnCellClickListner {

  override val viewModel by sharedViewModel<IntroViewModel>()



  companion object {
    fun instance(): TransformationsFragment {
      return TransformationsFragment()
    }
  }

  override fun getLayoutRes(): Int {
    return R.layout.fragment_transformations
  }

  override fun navigationBarColor(): Int {
    return R.color.white
  }

  override fun statusBarColor(): Int {
    return R.color.white
  }

  override fun viewInitialization(view: View) {
    super.viewInitialization(view)
    // The adapter receives the activity as well as this fragment, which acts as its click
    // listener.
    val adapter = TransformationsAdapter(this, requireActivity())
    requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
      LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
    requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    // The emitted list is never modified; a mutable copy is reordered, so [X, Y, Z] with Z
    // selected reaches the adapter as [Z, X, Y]. Without a selection the list is passed through
    // unchanged.
    viewModel.transformationCells.observe(viewLifecycleOwner) { list ->
      viewModel.selectedTransformationItem?.let { selectedItem ->
        val newList = list.toMutableList()
        newList.remove(selectedItem)
        newList.add(0, selectedItem)
        adapter.update(newList)
      } ?: kotlin.run {
        adapter.update(list)
      }
    }
    viewModel.transformationCells()
    requireView().findViewById<AppCompatImageView>(R.id.ivBack)
      .setOnClickListener { activity?.onBackPressed() }
  }


  override fun onCellClick(cell: Cell) {
    when (cell) {
      is TransformationItemCell -> {
        // A missing handle, or one instaHandle() rejects with null, ends the click without
        // navigation.
        val handle = cell.handle?.instaHandle() ?: return
        val uri =
          Uri.parse("http://instagram.com/_u/" + handle)
        val likeIng = Intent(Intent.ACTION_VIEW, uri)
        // Pinning the package means the first attempt opens only in the Instagram app and fails
        // with ActivityNotFoundException otherwise.
        likeIng.setPackage("com.instagram.android")
        try {
          startActivity(likeIng)
        } catch (e: ActivityNotFoundException) {
          // Retries with the plain profile URL and no package, letting the system choose an app
          // for it.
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
