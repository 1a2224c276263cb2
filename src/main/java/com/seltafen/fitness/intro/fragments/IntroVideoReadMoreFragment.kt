/*
 * Bottom sheet that shows a title and a scrollable description for the intro video, taken from the
 * activity-shared IntroViewModel. onCreate applies the custom sheet theme. onViewCreated makes the
 * text scroll, observes introVideoReadMoreLD and then calls introVideoReadMore() to request the
 * content. The close icon and outside taps both dismiss the sheet.
 */
package com.seltafen.fitness.intro.fragments

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.intro.IntroViewModel
import com.seltafen.fitness.support.utils.Visibility
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class IntroVideoReadMoreFragment : BottomSheetDialogFragment() {
  val viewModel by sharedViewModel<IntroViewModel>()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The style has to be set here because setStyle only affects a dialog that has not been
    // created yet, and the dialog is built after onCreate.
    setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.dialog_intro_video_read_more, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    isCancelable = true
    // Lets readMoreTv scroll its own text when the description is taller than the view,
    // independent of the sheet's drag.
    requireView().findViewById<AppCompatTextView>(R.id.readMoreTv).movementMethod =
      ScrollingMovementMethod()
    // The emitted value is destructured into title and desc; title is treated as non-null, while
    // desc may be null, hence isNullOrEmpty.
    viewModel.introVideoReadMoreLD.observe(viewLifecycleOwner) { (title, desc) ->
      Visibility(title.isNotEmpty(), requireView().findViewById(R.id.tvTitle))
      Visibility(!desc.isNullOrEmpty(), requireView().findViewById(R.id.readMoreTv))
      // Text is assigned even when empty, so a later emission with no description clears the old
      // one.
      requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text = title
      requireView().findViewById<AppCompatTextView>(R.id.readMoreTv).text = desc
    }
    viewModel.introVideoReadMore()
    requireView().findViewById<AppCompatImageView>(R.id.closeIv).setOnClickListener { dismiss() }
  }
}
