/*
 * Shows the about screen for a trainer or a gym: a banner image driven by the view model's
 * trainerProfileLD LiveData, a RecyclerView of Cells filled by onGetProfileResponse, and a rate
 * button. viewInitialization reads the "assign_trainer" flag first, because the button title and
 * the rate action both depend on it; then it wires the observer, adapter and clicks. Adapter
 * callbacks send valid social links to an external viewer and send policy items to
 * WebviewActivity. In trainer mode, rating pushes SubmitReviewFragment onto fl_content with the
 * trainer's name; otherwise it opens the store page. HomeActivity's bottom navigation is hidden
 * while the fragment is attached and restored on detach.
 */
package com.seltafen.fitness.ui.userprofile.aboutTrainer

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.LinearLayoutManager

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.view.userprofilefragments.AbstractAboutTrainerFragment
import com.seltafen.fitness.support.extension.loadImagePlaceHolder
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.userprofile.WebviewActivity
import com.seltafen.fitness.ui.userprofile.adapter.AboutTrainerAdapter
import com.seltafen.fitness.utils.openAppPageInPlayStore
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.android.synthetic.main.fragment_about_trainer_dynamic.*

class AboutTrainerFragment : AbstractAboutTrainerFragment(), FragmentNavigation,
    AboutTrainerAdapter.CellClickListener {

  // Set from the "assign_trainer" argument in viewInitialization. True selects the trainer wording
  // and the in-app review screen; false selects the gym wording and the store page.
  private var isTrainer: Boolean = false

  companion object {

    /**
     * Stores the flag under "assign_trainer", the key viewInitialization reads back. With the
     * default of false, the screen runs in gym mode.
     */
    fun getInstance(isAssignTrainerInfo: Boolean = false): AboutTrainerFragment {
      val aboutTrainerFragment = AboutTrainerFragment()
      val bundle = Bundle()
      bundle.putBoolean("assign_trainer", isAssignTrainerInfo)
      aboutTrainerFragment.arguments = bundle
      return aboutTrainerFragment
    }
  }

  override fun getLayoutRes(): Int = R.layout.fragment_about_trainer_dynamic

  override fun statusBarColor(): Int = R.color.black

  override fun viewInitialization(view: View) {
    super.viewInitialization(view)
    // Must run before setRatingButtonTitle and before any rate tap. A missing bundle or key falls
    // back to false.
    isTrainer = arguments?.getBoolean("assign_trainer", false) ?: false

    setupViews()
    setRatingButtonTitle()
    // rvAdapter is lateinit, so onGetProfileResponse throws if it runs before this assignment.
    setAdapter()
    setClickListener()
  }

  private fun setRatingButtonTitle() {
    btnRate.text =
      if (isTrainer) getString(R.string.txt_rate_trainer) else getString(R.string.txt_rate_gym)
  }

  private fun setupViews() {

    viewModel.trainerProfileLD.observe(viewLifecycleOwner, {
      val imgUrl = it?.image

      // A null profile or a missing image URL takes the no-banner branch.
      if (!imgUrl.isNullOrEmpty()) {
        setTopBanner(true)

        profile_pic.findViewById<AppCompatImageView>(com.dgates.app.R.id.ivUserImage).loadImagePlaceHolder(
          optimizedImageUrl(imgUrl),
          R.drawable.ic_placeholder_big
        )
      } else {
        setTopBanner(false)
      }
    })
  }

  private fun addTopMargins() {
  }

  // With a banner, profile_pic is shown, the back icon is tinted white and the list gets no top
  // margin. Without one, the icon is tinted black and the list is pushed down by dimen_60.
  private fun setTopBanner(isAvailable: Boolean) {
    Visibility(isAvailable, profile_pic)
    val color = if (isAvailable) R.color.white else R.color.black
    val topMargin =
      if (isAvailable) 0 else requireContext().resources.getDimensionPixelOffset(com.seltafen.fitness.ui.R.dimen.dimen_60)

    iv_back.setColorFilter(ContextCompat.getColor(requireContext(), color), PorterDuff.Mode.MULTIPLY)
    rvTrainerProfile.updateLayoutParams<ViewGroup.MarginLayoutParams> {
      this.topMargin = topMargin
    }
  }

  private fun setClickListener() {
    iv_back.setOnClickListener { activity?.onBackPressed() }

    btnRate.setOnClickListener { moveToSubmitReview() }
  }

  private fun setAdapter() {
    // Starts with no items; onGetProfileResponse fills it once the profile list arrives.
    rvAdapter = AboutTrainerAdapter(emptyList(), this as AboutTrainerAdapter.CellClickListener)

    val manager = LinearLayoutManager(activity)
    rvTrainerProfile?.layoutManager = manager
    rvTrainerProfile?.adapter = rvAdapter
  }

  override fun onSocialItemClick(socialLink: String) {
    openSocialItem(socialLink)
  }

  // htmlString reaches openPolicy as its link parameter and is sent to WebviewActivity under the
  // "html_String" extra.
  override fun onPolicyItemClick(title: String, htmlString: String) {
    openPolicy(title, htmlString)
  }

  private fun openPolicy(title: String, link: String) {
    val intent = Intent(activity, WebviewActivity::class.java)
    intent.putExtra("title", title)
    intent.putExtra("html_String", link)
    startActivity(intent)
  }

  lateinit var rvAdapter: AboutTrainerAdapter

  private fun moveToSubmitReview() {

    if (isTrainer) {
      // If no profile has loaded, or it has no name, the tap does nothing.
      viewModel.trainerProfileLD.value?.name?.let { trainerName ->
        addFragments(
          activity as BaseActivity<*>, SubmitReviewFragment.getInstance(trainerName),
          contentId = R.id.fl_content,
          addToBackStack = true,
          addFragment = true,
          animation = true
        )
      }
    } else {
      activity?.openAppPageInPlayStore()
    }
  }

  // Requests a ReviewInfo asynchronously and launches the review flow only if that request
  // succeeds; a failed request ends silently. The toast fires when the flow finishes, which does
  // not show whether a review was left.
  private fun addInAppReview() {
    val manager = ReviewManagerFactory.create(requireContext())
    val request = manager.requestReviewFlow()
    request.addOnCompleteListener { request ->
      if (request.isSuccessful) {
        // We got the ReviewInfo object
        val reviewInfo = request.result
        val flow = manager.launchReviewFlow(requireActivity(), reviewInfo)
        flow.addOnCompleteListener {
          // The review flow has finished.
          showToast("Review Completed")
        }
      }
    }
  }

  private fun openSocialItem(socialLink: String) {

    // Only strings that URLUtil accepts as URLs are opened with ACTION_VIEW; anything else shows
    // the invalid-link toast.
    if (URLUtil.isValidUrl(socialLink)) {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(socialLink))
      startActivity(intent)
    } else {
      val errorMessage = getString(R.string.invalid_link_msg)
      showToast(errorMessage)
    }
  }

  override fun onGetProfileResponse(list: List<Cell>) {
    // The whole list is refreshed after setItems, with no per-item change tracking.
    rvAdapter.run {
      setItems(list)
      notifyDataSetChanged()
    }
  }

  override fun onError(errorMessage: String) {
    showLongToast(errorMessage)
  }

  override fun onAttach(context: Context) {
    // The cast is safe-called, so the navigation changes only when the host is a HomeActivity;
    // onDetach reverses this.
    super.onAttach(context)
    (activity as? HomeActivity)?.hideBottomNavigation()
  }

  override fun onDetach() {
    super.onDetach()
    (activity as? HomeActivity)?.showBottomNavigation()
  }
}
