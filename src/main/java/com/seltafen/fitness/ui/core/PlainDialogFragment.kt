/*
 * Inflates getLayoutRes() unattached as the dialog's content, then passes the view to
 * viewInitialization once it exists. fragmentTag() gives the concrete class name for use as a tag.
 */
package com.seltafen.fitness.ui.core

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * A dialog whose content is inflated from getLayoutRes() and set up in viewInitialization.
 */
abstract class PlainDialogFragment : DialogFragment() {

    abstract fun getLayoutRes(): Int

    fun fragmentTag(): String {
        return this::class.java.name
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the framework attaches the returned view.
        return inflater.inflate(getLayoutRes(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the superclass call, so subclasses' setup sees a fully created view.
        viewInitialization(view)
    }

    open fun viewInitialization(view: View) {}
}
