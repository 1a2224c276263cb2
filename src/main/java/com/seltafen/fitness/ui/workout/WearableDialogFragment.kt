/*
 * Shows a bottom sheet that asks how a workout should be tracked by a wearable, based on two
 * fragment arguments: the active tracker and whether the workout is starting or stopping.
 * newInstance puts both values into the arguments bundle. onAttach chooses the host activity, or
 * else the parent fragment, as the listener. onViewCreated reads the arguments and picks one of
 * three setup routines, each filling the same image, title, description and two buttons. Button
 * clicks report to the listener and usually dismiss the sheet, while addRequiredSpan bolds known
 * tracker names and phrases in the description.
 */
package com.seltafen.fitness.ui.workout

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import com.seltafen.fitness.R as AppR
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.data.FitnessTracker
import com.seltafen.repository.prefs.AppPreference
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.layout_wearable_dialog.view.*
import org.koin.android.ext.android.inject

class WearableDialogFragment : BottomSheetDialogFragment() {
    /**
     * Set in onAttach, or assigned directly by the caller; when it stays null, buttons still
     * dismiss the sheet but notify no one.
     */
    var interactionListener: OnInteractionListener? = null
    private val appPreference: AppPreference by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(AppR.layout.layout_wearable_dialog, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The activity is checked first, so it wins when both the activity and the parent fragment
        // implement the listener.
        activity.let {
            if (it is OnInteractionListener) {
                interactionListener = it
            }
        }
        // The parent fragment is used only when no listener was found on the activity.
        if (interactionListener == null && parentFragment is OnInteractionListener) {
            parentFragment.let {
                if (it != null)
                    interactionListener = it as OnInteractionListener?
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (arguments?.getSerializable(KEY_ACTIVE_TRACKER) as? FitnessTracker)?.let {
            // A missing flag counts as a start; newInstance always writes it, so the default
            // matters only for bundles built elsewhere.
            val isWorkoutStarting = arguments?.getBoolean(KEY_WORKOUT_STATE) ?: true
            // Any tracker value other than these two falls back to the no-tracker layout.
            when (it) {
                FitnessTracker.GOOGLE_FIT -> setupGoogleFitView(isWorkoutStarting)
                FitnessTracker.FITBIT -> setupFitbitView(isWorkoutStarting)
                else -> setupNoTrackerView()
            }
        } ?: run {
            // Reached when there are no arguments or the stored tracker is null, as newInstance
            // writes when given a null tracker.
            setupNoTrackerView()
        }

    }

    private fun setupNoTrackerView() {
        Visibility(true, requireView().cta1, requireView().cta2)
        // ":" separates the tracker names and is replaced by "/" or the "or" text below
        val wearableStr = StringBuilder()
        // With both trackers enabled the builder holds "<googleFit> : <fitbit>"; with only Fitbit
        // it holds " <fitbit>" with a leading space; with neither it stays empty.
        if (appPreference.isGoogleFitEnabled) {
            wearableStr.append(getString(R.string.googleFit))
        }

        if (appPreference.isFitbitEnabled) {
            if (wearableStr.isNotEmpty()) {
                wearableStr.append(" :")
            }
            wearableStr.append(" ".plus(getString(R.string.fitbit)))
        }

        requireView().ivWearable.setImageResource(R.drawable.no_wearable_image)
        requireView().titleText.text = getString(
            R.string.connectWearablePopupTitle,
            wearableStr.toString().replace(":", "/")
        )
        // Called without spanDataPoints, so only the tracker names are bolded here.
        requireView().descTv.text = addRequiredSpan(
            getString(
                R.string.connectWearablePopupDescription,
                wearableStr.toString().replace(":", resources.getString(R.string.orText))
            )
        )
        requireView().cta1.text = getString(R.string.connect)
        requireView().cta2.text = getString(R.string.startWithoutTrackingButton)
        requireView().cta1.setSafeOnClickListener {
            interactionListener?.onWearableConnect()
            dismiss()
        }
        requireView().cta2.setSafeOnClickListener {
            // The counter grows only when the user starts without tracking, not when the user
            // chooses to connect.
            appPreference.woWearableDialogCounter = appPreference.woWearableDialogCounter + 1
            // A null tracker tells the listener to start the workout without a wearable.
            interactionListener?.onWorkoutStart(null)
            dismiss()
        }
    }

    private fun setupGoogleFitView(isStart: Boolean) {
        // Google Fit uses a single button, so cta2 is hidden in both the start and stop states.
        Visibility(true, requireView().cta1)
        Visibility(false, requireView().cta2)
        requireView().ivWearable.setImageResource(R.drawable.google_fit_wearable_image)

        requireView().titleText.text = if (isStart) {
            getString(R.string.startWoWearableTitle, getString(R.string.googleFit))
        } else {
            getString(R.string.stopWoWearableTitle, getString(R.string.googleFit))
        }

        // The start and stop format strings take their arguments in a different order: start
        // passes the two bold phrases before the tracker name, stop passes the tracker name first.
        requireView().descTv.text = addRequiredSpan(
            str = if (isStart) {
                getString(
                    R.string.startWoWearableDescriptionWatch,
                    getString(R.string.descriptionFirstBoldParam),
                    getString(R.string.descriptionSecondBoldParam), getString(R.string.googleFit)
                )
            } else getString(
                R.string.stopWoWearableDescriptionWatch, getString(R.string.googleFit),
                getString(R.string.descriptionFirstBoldParam),
                getString(R.string.descriptionSecondBoldParam)
            ), spanDataPoints = true
        )

        requireView().cta1.text = if (isStart) {
            getString(R.string.startWOButton)
        } else {
            getString(R.string.continueButton)
        }
        // isStart is captured when the listener is set, so each click uses the state the dialog
        // was opened with.
        requireView().cta1.setSafeOnClickListener {
            if (isStart) {
                interactionListener?.onWorkoutStart(FitnessTracker.GOOGLE_FIT)
            } else {
                interactionListener?.onWorkoutStop(FitnessTracker.GOOGLE_FIT)
            }
            dismiss()
        }
    }

    private fun setupFitbitView(isStart: Boolean) {
        val isFitbitInstalled = isFitbitInstalled()
        // cta2 is shown only when stopping with the Fitbit app installed; in that case cta1 opens
        // Fitbit and cta2 finishes the stop.
        if (isFitbitInstalled) {
            Visibility(true, requireView().cta1)
            Visibility(!isStart, requireView().cta2)
        } else {
            Visibility(true, requireView().cta1)
            Visibility(false, requireView().cta2)
        }

        requireView().ivWearable.setImageResource(R.drawable.other_wearable_image)

        requireView().titleText.text = if (isStart) {
            getString(R.string.startWoWearableTitle, getString(R.string.fitbit))
        } else {
            getString(R.string.stopWoWearableTitle, getString(R.string.fitbit))
        }

        requireView().descTv.text = addRequiredSpan(
            str = if (isStart) {
                getString(
                    R.string.startWoWearableDescriptionFitbit,
                    getString(R.string.descriptionFirstBoldParam),
                    getString(R.string.descriptionSecondBoldParam), getString(R.string.fitbit)
                )
            } else getString(
                R.string.stopWoWearableDescriptionFitbit, getString(R.string.fitbit),
                getString(R.string.descriptionFirstBoldParam),
                getString(R.string.descriptionSecondBoldParam)
            ), spanDataPoints = true
        )

        requireView().cta1.text = if (isStart) {
            getString(R.string.startWOButton)
        } else if (isFitbitInstalled) {
            getString(R.string.openFitbitButton)
        } else {
            getString(R.string.continueButton)
        }
        // The text is set even when cta2 is hidden, so it is already right if visibility changes.
        requireView().cta2.text = getString(R.string.continueButton)

        requireView().cta1.setSafeOnClickListener {
            if (isStart) {
                interactionListener?.onWorkoutStart(FitnessTracker.FITBIT)
                dismiss()
            } else if (isFitbitInstalled) {
                // The sheet stays open after a sync request, so the user can still press cta2 to
                // stop the workout.
                interactionListener?.onFitbitSync()
            } else {
                interactionListener?.onWorkoutStop(FitnessTracker.FITBIT)
                dismiss()
            }
        }
        requireView().cta2.setSafeOnClickListener {
            interactionListener?.onWorkoutStop(FitnessTracker.FITBIT)
            dismiss()
        }
    }

    /**
     * Bolds the first occurrence of each tracker name in str, plus the two description phrases
     * when spanDataPoints is true. For example, a name of length 6 found at index 10 gets a span
     * over [10, 16). If the font cannot be loaded, the text is returned without any spans.
     */
    private fun addRequiredSpan(
        str: String,
        spanDataPoints: Boolean = false
    ): SpannableString {
        val fontBold = ResourcesCompat.getFont(requireContext(), AppR.font.montserratbold)
        val spannableString = SpannableString(str)
        val required = mutableListOf(getString(R.string.googleFit), getString(R.string.fitbit))
        if (spanDataPoints) {
            required.add(getString(R.string.descriptionFirstBoldParam))
            required.add(getString(R.string.descriptionSecondBoldParam))
        }
        required.forEach { item ->
            val index = str.indexOf(item)
            if (index != -1) {
                fontBold?.let {
                    // Inclusive-inclusive flags make the span also cover text inserted at either
                    // edge of the matched range.
                    spannableString.setSpan(
                        CustomTypefaceSpan("", it),
                        index,
                        index + item.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
            }
        }

        return spannableString
    }

    private fun isFitbitInstalled(): Boolean {
        // Returns true when the package lookup does not throw, and false when the package manager
        // reports that the Fitbit package name is not found.
        return try {
            activity?.packageManager?.getPackageInfo("com.fitbit.FitbitMobile", 1)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }


    /**
     * onWorkoutStart receives null when the user starts without a tracker. onWorkoutStop receives
     * the tracker whose stop was confirmed. onFitbitSync and onWearableConnect carry no data.
     */
    interface OnInteractionListener {
        fun onWorkoutStart(tracker: FitnessTracker?)
        fun onWorkoutStop(tracker: FitnessTracker?)
        fun onFitbitSync()
        fun onWearableConnect()
    }

    companion object {
        /**
         * These keys link newInstance, which writes the bundle, to onViewCreated, which reads it.
         */
        const val KEY_ACTIVE_TRACKER = "active_tracker"
        const val KEY_WORKOUT_STATE = "workout_state"

        /**
         * Builds the dialog with its arguments set before it is shown; a null tracker leads to the
         * no-tracker layout, where the user can connect or start without tracking.
         */
        fun newInstance(
            tracker: FitnessTracker?,
            isWorkoutStarting: Boolean = true
        ): WearableDialogFragment {
            return WearableDialogFragment().apply {
                val bundle = Bundle().apply {
                    putSerializable(KEY_ACTIVE_TRACKER, tracker)
                    putBoolean(KEY_WORKOUT_STATE, isWorkoutStarting)
                }
                arguments = bundle
            }
        }
    }
}
