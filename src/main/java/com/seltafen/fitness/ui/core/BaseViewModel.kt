package com.seltafen.fitness.ui.core

import android.app.Application
import androidx.lifecycle.AndroidViewModel

open class BaseViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Called by BaseFragment once the fragment's view has been created.
     */
    open fun doOnViewAttached() {}
}
