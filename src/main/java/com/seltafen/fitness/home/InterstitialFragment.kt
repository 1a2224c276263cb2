package com.seltafen.fitness.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.interstitial.InterstitialCell
import com.seltafen.fitness.support.extension.loadImagePlaceHolder
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.utils.deeplink.DeepLinkNavigator
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.layout_home_interstitial.*

class InterstitialFragment : BottomSheetDialogFragment() {
    companion object {
        const val KEY_INTERSTITIAL = "key_interstitial"
        /**
         * The cell is passed as a Parcelable argument, so it comes back with the fragment's
         * arguments when the system recreates the fragment.
         */
        fun instance(cell: InterstitialCell): InterstitialFragment {
            val fragment = InterstitialFragment()
            val bundle = Bundle()
            bundle.putParcelable(KEY_INTERSTITIAL, cell)
            fragment.arguments = bundle
            return fragment
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.layout_home_interstitial, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the arguments or the cell are missing, the inflated layout is left unfilled and no
        // click listeners are set, so even the close button does nothing.
        val parcelable = arguments ?: return
        val interestitial = parcelable.getParcelable<InterstitialCell>(KEY_INTERSTITIAL) ?: return
        // Each of the four blocks is passed to Visibility along with whether its backing field is
        // non-null and non-empty; for example, a desc of "" gives false for descTv.
        Visibility(!interestitial.imageUrl.isNullOrEmpty(), imageCard)
        Visibility(!interestitial.desc.isNullOrEmpty(), descTv)
        Visibility(!interestitial.cta2Title.isNullOrEmpty(), cta2)
        Visibility(!interestitial.cta1Title.isNullOrEmpty(), cta1)
        // A null imageUrl skips loading, but an empty string still reaches the loader.
        interestitial.imageUrl?.let {
            ivIntertitial.loadImagePlaceHolder(
                optimizedImageUrl(it), R.drawable.ic_placeholder_big
            )
        }
        titleText.text = interestitial.title
        descTv.text = interestitial.desc
        cta1.text = interestitial.cta1Title
        cta2.text = interestitial.cta2Title
        cta1.setOnClickListener {
            if (interestitial.cta1Action?.startsWith("https://") == true) {
                dismiss()
                interestitial.cta1Action?.let {
                    DeepLinkNavigator.navigateToDeepLinkDestination(
                        it,
                        requireActivity() as BaseActivity<*>
                    )
                }
            } else {
                dismiss()
            }
        }
        cta2.setOnClickListener {
            if (interestitial.cta2Action?.startsWith("https://") == true) {
                dismiss()
                interestitial.cta2Action?.let {
                    DeepLinkNavigator.navigateToDeepLinkDestination(
                        it,
                        requireActivity() as BaseActivity<*>
                    )
                }
            } else {
                dismiss()
            }
        }

        closeBtn.setOnClickListener {
            dismiss()
        }

    }
}
