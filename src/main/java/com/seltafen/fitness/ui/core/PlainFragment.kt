/*
 * Base fragment that inflates the layout named by getLayoutRes and, once the view exists, sets up
 * the status and navigation bars, runs the viewInitialization and onPreparationFinished hooks in
 * that order, then tells the host's FragmentListener the fragment was shown. Both listeners are
 * picked up in onAttach, from the host context and from the parent fragment, before any view
 * callback runs. The remaining helpers pass toolbar, loading, bar-colour and soft-input requests
 * on to the hosting activity or window.
 */
package com.seltafen.fitness.ui.core

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IntDef
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.seltafen.fitness.support.extension.showLongToast
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.ui.BaseLifecycleObserver
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.contract.FragmentNavigation

abstract class PlainFragment : Fragment(), FragmentNavigation {
    /**
     * Set in onAttach only when the host context implements FragmentListener; otherwise it stays
     * null and the shown notification is skipped.
     */
    private var fragmentListener: FragmentListener? = null

    /**
     * Taken from the parent fragment in onAttach, so it is null for a fragment added straight to
     * an activity or one whose parent does not implement ChildFragmentListener.
     */
    var childFragmentListener: ChildFragmentListener? = null

    /**
     * Lint restricts changeVisibility's argument to VISIBLE, INVISIBLE or GONE; with SOURCE
     * retention the annotation is not kept in the compiled class.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(View.VISIBLE, View.INVISIBLE, View.GONE)
    annotation class Visibility

    abstract fun getLayoutRes(): Int

    fun fragmentTag(): String {
        // The fully qualified class name, so every instance of the same subclass gets the same
        // tag.
        return this::class.java.name
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setHasOptionsMenu(true)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutRes(), container, false)
    }

    open fun onPreparationFinished(view: View) {}
    open fun onNetworkRequestFailure(
        errorCode: Int,
        errorMap: Map<String, String>
    ) {
    }

    open fun statusBarColor(): Int {
        return R.color.default_status_bar_color
    }

    open fun navigationBarColor(): Int {
        return R.color.default_navigation_bar_color
    }

    open fun navigationDividerColor(): Int {
        return R.color.default_navigation_bar_divider_color
    }

    open fun statusBarDrawable(): Drawable? {
        return null
    }

    open fun statusBarParsedColor(): Int? {
        return null
    }

    open fun navigationBarParsedColor(): Int? {
        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bars are set first, then viewInitialization, then onPreparationFinished, so the last
        // hook can rely on views prepared by the second; the listener hears only after all three.
        initStatusAndNavigationBar()
        viewInitialization(view)
        onPreparationFinished(view)

        fragmentListener?.onFragmentShowed()
    }

    open fun viewInitialization(view: View) {}

    fun showLoading(isShow: Boolean) {
        (activity as BaseActivity<*>?)?.showLoading(isShow)
    }

    /**
     * The defaults are read from the overridable getters each time this is called, so a subclass
     * can change one colour by overriding just its getter.
     */
    open fun initStatusAndNavigationBar(
        statusColor: Int = statusBarColor(),
        navigationColor: Int = navigationBarColor(),
        navigationDividerColor: Int = navigationDividerColor(),
        statusDrawable: Drawable? = statusBarDrawable(),
        statusParsedColor: Int? = statusBarParsedColor(),
        navigationParsedColor: Int? = navigationBarParsedColor(),
    ) {
        (activity as BaseActivity<*>?)?.initStatusAndNavigationBar(
            statusColor,
            navigationColor,
            navigationDividerColor,
            statusDrawable,
            statusParsedColor,
            navigationParsedColor
        )
    }

    /**
     * Needs the fragment to be attached to a BaseActivity; the cast fails otherwise, and a missing
     * action bar turns the call into a no-op.
     */
    fun showBackButton() {
        (activity as BaseActivity<*>).supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun hideBackButton() {
        (activity as BaseActivity<*>).supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    fun setToolBarTitle(title: String) {
        (activity as BaseActivity<*>).supportActionBar?.title = title
    }

    fun setToolBar(toolbar: Toolbar?) {
        (activity as BaseActivity<*>).setSupportActionBar(toolbar)
    }

    fun showToast(message: String) {
        // When the fragment is detached, context is null and the toast is dropped.
        context?.showShortToast(message)
    }

    fun showLongToast(message: String) {
        context?.showLongToast(message)
    }

    fun changeVisibility(@Visibility visibility: Int, vararg views: View) {
        for (view in views) {
            view.visibility = visibility
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        fragmentListener = context as? FragmentListener
        childFragmentListener = parentFragment as? ChildFragmentListener
    }

    fun addLifecycleObservers(vararg baseObservers: BaseLifecycleObserver) {
        // viewLifecycleOwner is only available between onCreateView and onDestroyView, so
        // observers must be added while the view exists.
        baseObservers.forEach { it.bindToLifecycle(viewLifecycleOwner) }
    }

    fun removeLifecycleObservers(vararg baseObservers: BaseLifecycleObserver) {
        baseObservers.forEach { it.removeLifecycleObserver(viewLifecycleOwner) }
    }

    fun updateSoftInputMode(inputModeFlag: Int) {
        // requireActivity throws if the fragment is not attached.
        requireActivity().window?.setSoftInputMode(inputModeFlag)
    }
}
