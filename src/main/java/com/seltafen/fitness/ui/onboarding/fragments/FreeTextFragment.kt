/*
 * Shows one onboarding step that collects free text. Based on the step's subtype, it uses a
 * single-line email field, a single-line name field or a multi-line card. viewInitialization loads
 * the step's data by index, restores any saved value and tells the host activity through
 * OnDataSelected whether the field holds text. finalizeKeyboardState then opens the keyboard
 * unless the fragment was created as skipping. The host calls saveDataToFirestore, which checks
 * the field, writes through the view model and asks the activity through OnDataUpdated to advance.
 * The host activity must implement both interfaces, or the casts throw ClassCastException.
 */
package com.seltafen.fitness.ui.onboarding.fragments

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataSelected
import com.seltafen.fitness.modules.profile.onboarding.interfaces.OnDataUpdated
import com.seltafen.fitness.modules.profile.onboarding.view.stepAbstractfragments.AbstractFreeTextFragment
import com.seltafen.fitness.modules.profile.onboarding.viewmodel.OnBoardingViewModel
import com.seltafen.fitness.support.extension.onTextChanged
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.support.utils.isValidMail

class FreeTextFragment : AbstractFreeTextFragment() {
    /**
     * Step data for the current index, loaded in viewInitialization. While it is null, or its
     * subtype matches none of the three branches, no field is set up and saveDataToFirestore does
     * nothing.
     */
    private var freeTextData: OnBoardingViewModel.OnBoardingDataModel? = null
    /**
     * Bundle.getInt returns 0 when the key is absent, so this ends up null only when arguments
     * itself is null.
     */
    private var currentFragmentIndex: Int? = 0
    /**
     * Reused holder for the answer sent to the view model. Each save clears it first, so it always
     * carries exactly one entry.
     */
    private val value = ArrayList<String>()
    private var isSkipping = false
    override fun getLayoutRes(): Int = R.layout.fragment_free_text


    companion object {
        /**
         * Both values go into the argument bundle so they survive fragment recreation. The keys
         * must match the ones read in viewInitialization and finalizeKeyboardState.
         */
        fun newInstance(currentFragmentIndex: Int, isSkipping: Boolean = false): FreeTextFragment {
            val fragment = FreeTextFragment()
            val bundle = Bundle()
            bundle.putInt("currentFragmentIndex", currentFragmentIndex)
            bundle.putBoolean("is_skipping", isSkipping)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        currentFragmentIndex = arguments?.getInt("currentFragmentIndex")
        currentFragmentIndex?.let {
            freeTextData = getData(it)
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvHeader).text =
            freeTextData?.title
        (activity as OnDataSelected).onDataSelected(false)
        when (freeTextData?.subType) {
            PROSUBTYPES.EMAIL.value -> {
                requireView().findViewById<CardView>(R.id.cvFree).visibility = View.GONE
                requireView().findViewById<AppCompatEditText>(R.id.etSingleLine).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatEditText>(R.id.etSingleLine)
                    .setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT)
                // Any non-null saved value is restored and reported as selected, even an empty
                // one.
                if (freeTextData?.value != null) {
                    requireView().findViewById<AppCompatEditText>(R.id.etSingleLine)
                        .setText(freeTextData?.value)
                        (activity as OnDataSelected).onDataSelected(true)
                }
                requireView().findViewById<AppCompatEditText>(R.id.etSingleLine).requestFocus()
                // Keeps the host's state in step with typing. Any non-empty text, even spaces
                // only, counts as data here. The email format is checked only in
                // saveDataToFirestore.
                requireView().findViewById<AppCompatEditText>(R.id.etSingleLine)
                    .onTextChanged {
                        (activity as OnDataSelected).onDataSelected(it.isNotEmpty())
                    }
            }
            PROSUBTYPES.NAME.value -> {
                requireView().findViewById<CardView>(R.id.cvFree).visibility = View.GONE
                requireView().findViewById<AppCompatEditText>(R.id.etSingleLine).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatEditText>(R.id.etSingleLine)
                    .setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                // Unlike the email branch, this reports true only when the restored value is
                // non-empty.
                if (freeTextData?.value != null) {
                    requireView().findViewById<AppCompatEditText>(R.id.etSingleLine)
                        .setText(freeTextData?.value)
                    (activity as OnDataSelected).onDataSelected(!freeTextData?.value.isNullOrEmpty())
                }
                requireView().findViewById<AppCompatEditText>(R.id.etSingleLine).requestFocus()
                requireView().findViewById<AppCompatEditText>(R.id.etSingleLine)
                    .onTextChanged {
                        (activity as OnDataSelected).onDataSelected(it.isNotEmpty())
                    }
            }
            // Free text uses etFree inside cvFree and hides the single-line field.
            PROSUBTYPES.NONE.value -> {
                requireView().findViewById<CardView>(R.id.cvFree).visibility = View.VISIBLE
                requireView().findViewById<AppCompatEditText>(R.id.etSingleLine).visibility =
                    View.GONE
                if (!freeTextData?.value.isNullOrEmpty()) {
                    requireView().findViewById<AppCompatEditText>(R.id.etFree)
                        .setText(freeTextData?.value)
                    (activity as OnDataSelected).onDataSelected(true)
                }
                requireView().findViewById<AppCompatEditText>(R.id.etFree).requestFocus()
                requireView().findViewById<AppCompatEditText>(R.id.etFree).onTextChanged {
                    (activity as OnDataSelected).onDataSelected(it.isNotEmpty())
                }
            }
        }
        // Runs after text and focus are set, so the keyboard opens over the field that was just
        // focused.
        finalizeKeyboardState()
    }

    private fun finalizeKeyboardState() {
        // The flag is read and then removed from arguments, so it only affects the first setup. If
        // the view is built again later, the default false applies and the keyboard opens.
        isSkipping = arguments?.getBoolean("is_skipping", false) ?: false
        arguments?.remove("is_skipping")
        if (!isSkipping) {
            // Email and name share etSingleLine. Any other subtype, null included, falls back to
            // etFree.
            val editText = when (freeTextData?.subType) {
                PROSUBTYPES.EMAIL.value -> R.id.etSingleLine
                PROSUBTYPES.NAME.value -> R.id.etSingleLine
                else -> R.id.etFree
            }

            KeyboardUtil.showKeyboard(requireView().findViewById<AppCompatEditText>(editText))
        }
    }

    /**
     * Each branch trims only for the blank check and saves the text untrimmed. For example, "  Ann
     * " passes and is stored as "  Ann ". A failed check shows a toast and does not advance.
     */
    fun saveDataToFirestore() {
        when (freeTextData?.subType) {
            PROSUBTYPES.EMAIL.value -> {
                val email =
                    requireView().findViewById<AppCompatEditText>(R.id.etSingleLine).text.toString()
                // Blank input and a badly formed address get the same message. Only an address
                // accepted by isValidMail reaches the saves.
                if (TextUtils.isEmpty(email.trim()).not()) {
                    if (isValidMail(email)) {
                        value.clear()
                        value.add(email)
                        // freeTextData?.id!! throws if the step has no id. The answer is stored
                        // under the step id, then again under the subtype key in the profile.
                        viewModel.saveOnboardingValuesToFirestore(
                            freeTextData?.id!!,
                            value
                        )
                        // The field is read again here rather than reusing email, so the same
                        // untrimmed text is saved.
                        viewModel.saveProfileValuesInFirestore(
                            PROSUBTYPES.EMAIL.value,
                            requireView().findViewById<AppCompatEditText>(R.id.etSingleLine).text.toString()
                        )
                        startNext()
                    } else {
                        showToast(getString(com.seltafen.fitness.ui.R.string.emailIncorrectMessage))
                    }
                } else {
                    showToast(getString(com.seltafen.fitness.ui.R.string.emailIncorrectMessage))
                }

            }

            PROSUBTYPES.NAME.value -> {
                val name =
                    requireView().findViewById<AppCompatEditText>(R.id.etSingleLine).text.toString()
                // A name needs no format check beyond being non-blank.
                if (TextUtils.isEmpty(name.trim()).not()) {
                    value.clear()
                    value.add(name)
                    viewModel.saveOnboardingValuesToFirestore(freeTextData?.id!!, value)
                    viewModel.saveProfileValuesInFirestore(
                        PROSUBTYPES.NAME.value,
                        requireView().findViewById<AppCompatEditText>(R.id.etSingleLine).text.toString()
                    )
                    startNext()
                } else {
                    showToast(getString(R.string.please_enter_a_valid_name))
                }
            }

            // Free text is saved only as an onboarding answer and is not copied into the profile.
            PROSUBTYPES.NONE.value -> {
                val freetext =
                    requireView().findViewById<AppCompatEditText>(R.id.etFree).text.toString()
                if (TextUtils.isEmpty(freetext.trim()).not()) {
                    value.clear()
                    value.add(freetext)
                    viewModel.saveOnboardingValuesToFirestore(
                        freeTextData?.id!!,
                        value
                    )
                    startNext()
                } else {
                    showToast(getString(R.string.please_enter_something))
                }
            }
        }
    }

    /**
     * Hands control to the host activity. It is reached only after the save calls for the current
     * subtype have been issued.
     */
    private fun startNext() {
        (activity as OnDataUpdated).setOnDataUpdated()
    }
}
