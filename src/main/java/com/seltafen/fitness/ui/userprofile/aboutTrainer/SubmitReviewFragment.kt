/*
 * Lets the user rate a named trainer. The title comes from the "trainer_name" argument, and any
 * review already in reviewLiveData is prefilled. The rating bar gates the submit button.
 * Submitting passes the integer rating and the text to the view model, hides the keyboard, shows a
 * success toast and goes back.
 */
package com.seltafen.fitness.ui.userprofile.aboutTrainer

import android.os.Bundle
import android.view.View

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.viewmodel.SubmitReviewViewModel
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.core.BaseFragment
import kotlinx.android.synthetic.main.fragment_trainer_rating.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class SubmitReviewFragment : BaseFragment<SubmitReviewViewModel>() {

  override val viewModel: SubmitReviewViewModel by viewModel()

  override fun getLayoutRes(): Int = R.layout.fragment_trainer_rating

  override fun viewInitialization(view: View) {
    super.viewInitialization(view)
    setViews()
    observeTrainerReview()
    setClickListener()
  }

  private fun observeTrainerReview() {
    // Observes with the fragment itself as owner, not its view lifecycle.
    viewModel.reviewLiveData.observe(this, { reviews ->
      // No review yet (null): the screen starts empty.
      if (reviews == null) return@observe
      tv_review.setText("${reviews.description}")
      // A null rating leaves the bar at its current value.
      reviews.rating?.let { rb_rating.rating = it.toFloat() }
    })
  }

  private fun setViews() {
    val trainerName = arguments?.getString("trainer_name")
    tv_trainer_title.text = getString(R.string.txt_rate_trainer_name, trainerName)
    rb_rating.setOnRatingBarChangeListener { _, trainerRating, _ ->
      enableSubmitReviewButton(trainerRating)
    }
  }

  private fun enableSubmitReviewButton(trainerRating: Float) {

    // Ratings below 1, such as 0 or a cleared bar, keep submit disabled; 1 or more enables it.
    btnSubmit.isEnabled = trainerRating >= 1F
  }

  private fun setClickListener() {
    btnSubmit.setOnClickListener {
      submitReview()
    }

    iv_back.setOnClickListener { activity?.onBackPressed() }
  }

  private fun submitReview() {

    // toInt truncates, so a 3.5-star rating is sent as 3.
    viewModel.submitReview(rb_rating.rating.toInt(),  tv_review.text.toString())
    tv_review.clearFocus()
    KeyboardUtil.hideKeyboard(requireActivity())
    // The toast and back navigation follow as soon as submitReview returns, without checking any
    // result.
    showToast(getString(R.string.txt_review_added_successfully))
    activity?.onBackPressed()
  }

  companion object {
    /**
     * The key must match the one setViews reads.
     */
    fun getInstance(trainerName: String): SubmitReviewFragment {

      val args = Bundle()
      args.putString("trainer_name", trainerName)
      val fragment = SubmitReviewFragment()
      fragment.arguments = args
      return fragment
    }
  }
}
