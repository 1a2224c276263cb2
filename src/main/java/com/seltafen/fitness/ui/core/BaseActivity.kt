/*
 * Inflates getLayoutRes() in onCreate and at once colours the system bars from overridable colour
 * resources. Subclasses change the bars by overriding statusBarColor and its siblings, or by
 * calling initStatusAndNavigationBar again. One loading Dialog is created on first use, reused for
 * later shows and dismissed in onDestroy. The fragment helpers wrap FragmentManager transactions
 * and use fragmentTag() both as the fragment tag and as the back-stack name.
 */
package com.seltafen.fitness.ui.core

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowInsetsControllerCompat
import com.seltafen.fitness.ui.R

/**
 * Base for the app's screens: inflates getLayoutRes() in onCreate, styles the system bars and
 * shows a blocking loader on request.
 */
abstract class BaseActivity<VM : BaseViewModel> : AppCompatActivity() {

    /**
     * Supplied by each subclass; nothing in this class reads it.
     */
    abstract val viewModel: VM

    abstract fun getLayoutRes(): Int

    protected var loadingDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before the bars are styled, so subclasses can find views once
        // super.onCreate returns.
        setContentView(getLayoutRes())
        initStatusAndNavigationBar()
    }

    open fun statusBarColor(): Int = R.color.default_status_bar_color

    open fun navigationBarColor(): Int = R.color.default_navigation_bar_color

    open fun navigationDividerColor(): Int = R.color.default_navigation_bar_divider_color

    /**
     * A parsed colour wins over its resource; a status drawable is laid behind a transparent
     * status bar. Bar icons turn dark on light colours.
     */
    fun initStatusAndNavigationBar(
        statusColor: Int = statusBarColor(),
        navigationColor: Int = navigationBarColor(),
        navigationDividerColor: Int = navigationDividerColor(),
        statusDrawable: Drawable? = null,
        statusParsedColor: Int? = null,
        navigationParsedColor: Int? = null
    ) {
        // A parsed ARGB value takes precedence; the resource id is resolved only when no parsed
        // value is given.
        val status = statusParsedColor ?: ContextCompat.getColor(this, statusColor)
        val navigation = navigationParsedColor ?: ContextCompat.getColor(this, navigationColor)
        // With a drawable, the status bar turns transparent and the window background shows
        // through behind it.
        if (statusDrawable != null) {
            window.statusBarColor = Color.TRANSPARENT
            window.setBackgroundDrawable(statusDrawable)
        } else {
            window.statusBarColor = status
        }
        window.navigationBarColor = navigation
        // The navigation bar divider colour exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.navigationBarDividerColor =
                ContextCompat.getColor(this, navigationDividerColor)
        }
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // Dark status icons are used only when there is no drawable and luminance exceeds 0.5.
            // White, with luminance 1, gets dark icons; black, with 0, gets light icons.
            isAppearanceLightStatusBars =
                statusDrawable == null && ColorUtils.calculateLuminance(status) > 0.5
            // The same 0.5 luminance threshold picks the icon shade for the navigation bar.
            isAppearanceLightNavigationBars = ColorUtils.calculateLuminance(navigation) > 0.5
        }
    }

    fun showLoading(isShow: Boolean) {
        if (isShow) {
            // Built once and kept in loadingDialog, so repeated calls reuse it instead of stacking
            // dialogs.
            val dialog = loadingDialog ?: Dialog(this).apply {
                setContentView(ProgressBar(context))
                // Not cancelable, so Back and outside taps cannot close it; only
                // showLoading(false) or onDestroy can.
                setCancelable(false)
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            loadingDialog = dialog
            // The isShowing check keeps a second call from showing the dialog twice.
            if (!dialog.isShowing) dialog.show()
        } else {
            // Dismiss keeps the dialog object for reuse; it is dropped only in onDestroy.
            loadingDialog?.dismiss()
        }
    }

    /**
     * Applies the same visibility constant to every view passed.
     */
    fun changeVisibility(@PlainFragment.Visibility visibility: Int, vararg views: View) {
        for (view in views) {
            view.visibility = visibility
        }
    }

    /**
     * Adds the fragment on top of the container; hideCurrent hides the fragment shown there so far.
     */
    fun addFragments(
        fragment: PlainFragment,
        contentId: Int,
        addToBackStack: Boolean = false,
        hideCurrent: Boolean = false,
        withAnimation: Boolean = false
    ) {
        val transaction = supportFragmentManager.beginTransaction()
        // Custom animations apply only to operations added after them, so they are set before hide
        // and add.
        if (withAnimation) {
            transaction.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right
            )
        }
        if (hideCurrent) {
            // Hides the fragment currently in the container but keeps it alive under the new one.
            // Nothing is hidden when the container is empty.
            supportFragmentManager.findFragmentById(contentId)?.let { transaction.hide(it) }
        }
        // The tag is the class name from fragmentTag(), so findFragmentByTag with that name finds
        // this fragment.
        transaction.add(contentId, fragment, fragment.fragmentTag())
        // The back-stack entry uses the same name. Popping it removes the added fragment and shows
        // any hidden one again.
        if (addToBackStack) transaction.addToBackStack(fragment.fragmentTag())
        // commit runs asynchronously and throws if called after the activity has saved its state.
        transaction.commit()
    }

    /**
     * Replaces the container's content with the fragment.
     */
    fun startFragment(
        contentId: Int,
        fragment: PlainFragment,
        withAnimation: Boolean = true,
        shouldAddToBackStack: Boolean = true
    ) {
        val transaction = supportFragmentManager.beginTransaction()
        if (withAnimation) {
            transaction.setCustomAnimations(
                android.R.animator.fade_in,
                android.R.animator.fade_out,
                android.R.animator.fade_in,
                android.R.animator.fade_out
            )
        }
        // replace removes the fragments in the container before adding this one.
        transaction.replace(contentId, fragment, fragment.fragmentTag())
        // With the entry on the back stack, Back restores the replaced fragment.
        if (shouldAddToBackStack) transaction.addToBackStack(fragment.fragmentTag())
        transaction.commit()
    }

    override fun onDestroy() {
        // Dismissing here avoids leaking the dialog's window when the activity is destroyed while
        // loading is shown.
        loadingDialog?.dismiss()
        loadingDialog = null
        super.onDestroy()
    }
}
