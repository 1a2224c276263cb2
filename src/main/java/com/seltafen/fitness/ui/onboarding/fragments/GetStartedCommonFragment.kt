/*
 * Fills the onboarding landing screen from the inherited viewModel's button text, title, subtitle
 * and thumbnail, then opens the login screen when the get-started button is tapped.
 * viewInitialization runs the base setup first, then fills the layout, then binds the button. Both
 * steps find their views through requireView, so they need the fragment's view to exist already.
 * The button handler passes an "email_link_data" extra from the hosting activity's intent on to
 * the next screen. The thumbnail loads through Glide, and a cover layer is hidden once the image
 * arrives.
 */
package com.seltafen.fitness.ui.onboarding.fragments

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.view.fragment.AbstractGetStartedFragment
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.ui.onboarding.UserLoginActivity
import com.seltafen.fitness.ui.onboarding.WalkThroughActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlinx.coroutines.launch
import java.util.Locale

class GetStartedCommonFragment : AbstractGetStartedFragment() {
    companion object {
        /**
         * Returns a fresh instance each call; no arguments or state are attached.
         */
        fun getInstance(): GetStartedCommonFragment {
            return GetStartedCommonFragment()
        }
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

        setLandingPageInfo()

        setClickListener()
    }

    private fun setClickListener() {
        requireView().findViewById<AppCompatButton>(R.id.btnGetStarted).setOnClickListener {
            launchUserLogin()
        }
    }

    private fun redirectToWalkThrough() {
        launch {
            val walkThroughIntent = Intent(activity, WalkThroughActivity::class.java)

            var isSetPassword = false
            activity?.intent?.extras?.getString("email_link_data")?.let { linkData ->
                isSetPassword = linkData.contains("set-password")
            }

            if (isSetPassword) {
                walkThroughIntent.putExtra(
                    "email_link_data",
                    activity?.intent?.extras?.getString("email_link_data")
                )
            } else {
                walkThroughIntent.putExtra(
                    "email_link_data",
                    activity?.intent?.data?.toString()
                )

            }
            startActivity(walkThroughIntent)
        }
    }

    private fun launchUserLogin() {
        // Builds the intent inside the inherited launch scope and starts UserLoginActivity from
        // there.
        launch {
            val walkThroughIntent = Intent(requireActivity(), UserLoginActivity::class.java)

            // If the host's "email_link_data" extra contains "set-password", that extra is passed
            // on unchanged. Otherwise the host intent's data URI is passed as a string, or null
            // when there is none. For example, an extra ending in "/set-password?t=1" is forwarded
            // as is, while an extra ending in "/verify" or no extra at all forwards intent.data
            // instead.
            var isSetPassword = false
            activity?.intent?.extras?.getString("email_link_data")?.let { linkData ->
                isSetPassword = linkData.contains("set-password")
            }

            if (isSetPassword) {
                walkThroughIntent.putExtra(
                    "email_link_data",
                    activity?.intent?.extras?.getString("email_link_data")
                )
            } else {
                walkThroughIntent.putExtra(
                    "email_link_data",
                    activity?.intent?.data?.toString()
                )

            }
            startActivity(walkThroughIntent)
        }
    }

    private fun setLandingPageInfo() {
        // Uses the getStarted string resource when the view model gives null or an empty string.
        requireView().findViewById<AppCompatButton>(R.id.btnGetStarted).text =
            if (viewModel.getGetStartedButton().isNullOrEmpty()) resources.getString(com.seltafen.fitness.ui.R.string.getStarted)
            else viewModel.getGetStartedButton()

        val thumbnail = viewModel.getThumbnail()

        // Rewrites the label's current text in lowercase, using the device's default locale.
        requireView().findViewById<AppCompatTextView>(R.id.tvFitbudd).text =
            requireView().findViewById<AppCompatTextView>(R.id.tvFitbudd).text.toString()
                .lowercase(Locale.getDefault())

        // Ties the tint's visibility to whether the title or subtitle has text. The no-thumbnail
        // branch below can still hide it.
        Visibility(
            viewModel.getTitle().isNotEmpty() || viewModel.getSubTitle().isNotEmpty(),
            requireView().findViewById<View>(R.id.tint)
        )

        // The logo is tied to the case where title, subtitle and thumbnail are all empty.
        Visibility(
            viewModel.getTitle().isEmpty() && viewModel.getSubTitle().isEmpty() && thumbnail.isEmpty(),
            requireView().findViewById<AppCompatImageView>(R.id.iv_logo)
        )
        // Empty values leave the layout's own text in place instead of clearing it.
        if (viewModel.getTitle().isNotEmpty())
            requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text = viewModel.getTitle()
        if (viewModel.getSubTitle().isNotEmpty())
            requireView().findViewById<AppCompatTextView>(R.id.tvSubTitle).text =
                viewModel.getSubTitle()

        // This layer stays over the background until Glide reports the image is ready.
        requireView().findViewById<AppCompatImageView>(R.id.iv_layer).visibility = View.VISIBLE

        // With no thumbnail, the tint is hidden even if title or subtitle text made it visible
        // above.
        if (thumbnail.isNullOrEmpty()) {
            requireView().findViewById<AppCompatImageView>(R.id.splash_bg).visibility = View.GONE
            requireView().findViewById<View>(R.id.tint).visibility = View.GONE
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.splash_bg).visibility = View.VISIBLE
            Glide.with(this)
                .load(optimizedImageUrl(thumbnail))
                .centerCrop()
                .addListener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide handle the failure its usual way, and
                        // iv_layer stays visible.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false afterwards still lets Glide place the drawable into
                        // splash_bg.
                        requireView().findViewById<AppCompatImageView>(R.id.iv_layer).visibility =
                            View.GONE
                        return false
                    }
                })
                .into(requireView().findViewById<AppCompatImageView>(R.id.splash_bg))
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_get_started_common
    }
}
