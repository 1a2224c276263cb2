/*
 * Shows a trainer's profile as a vertical list of cells from the view model, with a swipeable
 * photo pager above it. Profile cells are observed only after the trainer data emits, and the list
 * they carry is kept for the scroll listener. The pictures observer decides whether the pager and
 * tabs show, how the back button is styled and whether the list gets a top margin. The fragment
 * also handles the adapter's callbacks, opening valid links in another app or HTML content in
 * WebviewActivity.
 */
package com.seltafen.fitness.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.seltafen.fitness.OnLinkClickListener
import com.seltafen.fitness.OnTnCAndPrivacy
import com.seltafen.fitness.R
import com.seltafen.fitness.TrainerProfileAdapter
import com.seltafen.fitness.support.extension.getColorFromRes
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.userprofile.WebviewActivity
import com.seltafen.fitness.views.CircularViewPagerHandler
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.android.synthetic.main.fragment_trainer_profile.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class TrainerProfileFragment : BaseFragment<TrainerProfileViewModel>(), OnLinkClickListener, OnTnCAndPrivacy {

    private val viewModelDelegate: Lazy<TrainerProfileViewModel> = viewModel()

    override fun getLayoutRes(): Int {
        return R.layout.fragment_trainer_profile
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

        // The fragment is passed twice because it implements both OnLinkClickListener and
        // OnTnCAndPrivacy.
        val listAdapter = TrainerProfileAdapter(this, this)
        val linearLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        requireView().recyclerView.layoutManager = linearLayoutManager
        requireView().recyclerView.adapter = listAdapter

       // Holds the latest cell list so the scroll listener can find the name cell; it stays null
       // until profile cells arrive.
       var list: List<Cell>?=null
        viewModel.getTrainer()?.observe(viewLifecycleOwner, Observer {

            // This is registered only once getTrainer emits; if getTrainer returns null, nothing
            // here is observed and the list stays empty.
            viewModel.getTrainerProfile().observe(viewLifecycleOwner, Observer {
                list = it
                listAdapter.update(it)
            })

            viewModel.links().observe(viewLifecycleOwner,Observer { })



        })


        viewModel.trainerPics.observe(viewLifecycleOwner, Observer {
            // Pictures with a null or empty URL are dropped before counting, so three items with
            // one blank URL give two pages and a visible tab row.
            val filteredPics = it.orEmpty().filter { !it.url.isNullOrEmpty() }
            Visibility(filteredPics.isNotEmpty(), requireView().findViewById<ViewPager2>(R.id.pager))
            // Tabs show only with at least two pictures; a single picture shows the pager alone.
            Visibility(filteredPics.size > 1, requireView().tabLayout)
            activity?.let { it1 ->
                requireView().findViewById<ViewPager2>(R.id.pager).apply {

                    adapter = TrainerProfilePagerAdapter(this@TrainerProfileFragment, filteredPics)
                    // The tabs get no text or icon and serve only as page indicators.
                    TabLayoutMediator(requireView().tabLayout, this) { tab, position ->
                    }.attach()
                    registerOnPageChangeCallback(CircularViewPagerHandler(this))
                }
            }

            // With pictures, the back button is drawn white on a rounded background; without them
            // it is black with no background.
            if (filteredPics.isNotEmpty()) {
                requireView().findViewById<AppCompatImageView>(R.id.ivBack).setColorFilter(requireContext().getColorFromRes(R.color.white))
                requireView().findViewById<AppCompatImageView>(R.id.ivBack).setBackgroundResource(R.drawable.rounded_bg_back_button)
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.ivBack).setColorFilter(requireContext().getColorFromRes(R.color.black))
                requireView().findViewById<AppCompatImageView>(R.id.ivBack).background = null
                // Without a pager, the list gets a top margin of dimen_60 pixels, and its other
                // margins are set to zero.
                val params = requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutParams as ViewGroup.MarginLayoutParams
                val margin = requireActivity().resources.getDimensionPixelOffset(R.dimen.dimen_60)
                params.setMargins(0, margin, 0, 0)
                requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutParams = params

                // Shows the trainer's name in the action bar strip once the list is scrolled past the header
                requireView().recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        if (filteredPics.isEmpty()) {
                            val findLastCompletelyVisibleItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition()
                            // A value above 1 means the first fully visible item is the third or
                            // later; position 2 shows the strip, while positions 0 and 1 hide it.
                            if (findLastCompletelyVisibleItemPosition > 1) {
                                // Takes the first TrainerNameCell in the latest list; if there is
                                // none, or the list is still null, the strip is hidden.
                                val name = list?.filterIsInstance<TrainerNameCell>()?.firstOrNull()

                                if (name != null) {
                                    Visibility(true, requireView().actionBarStrip)
                                    requireView().actionBarStrip.text = name.name
                                } else {
                                    Visibility(false, requireView().actionBarStrip)
                                }

                            } else {
                                Visibility(false, requireView().actionBarStrip)
                            }
                        }
                    }
                })
            }

        })

        requireView().findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onLinkClicked(url: String) {
        // Only strings that URLUtil accepts as URLs are handed to an ACTION_VIEW intent; anything
        // else shows a toast instead.
        if (URLUtil.isValidUrl(url)) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } else {
            showToast(getString(R.string.invalid_link_msg))
        }
    }

    /**
     * The title and the raw HTML are passed under the keys "title" and "html_String".
     */
    override fun onContentClicked(name: String, data: String) {
        val intent = Intent(activity, WebviewActivity::class.java)
        intent.putExtra("title", name)
        intent.putExtra("html_String", data)
        startActivity(intent)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The bottom navigation is hidden only when the host is HomeActivity, and onDetach shows
        // it again under the same check.
        if (activity is HomeActivity) {
            (activity as HomeActivity?)?.hideBottomNavigation()
        }
    }

    override fun onDetach() {
        super.onDetach()
        if (activity is HomeActivity) {
            (activity as HomeActivity?)?.showBottomNavigation()
        }
    }

    /**
     * Resolved on first access through the lazy Koin delegate.
     */
    override val viewModel: TrainerProfileViewModel
        get() = viewModelDelegate.value

}
