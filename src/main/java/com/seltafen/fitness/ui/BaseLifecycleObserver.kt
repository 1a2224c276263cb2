/*
 * Default methods let an implementing observer add or remove itself on a given LifecycleOwner's
 * lifecycle; pair both calls on the same owner.
 */
package com.seltafen.fitness.ui

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

interface BaseLifecycleObserver : LifecycleObserver {

  fun bindToLifecycle(lifecycleOwner: LifecycleOwner) {
    lifecycleOwner.lifecycle.addObserver(this)
  }

  fun removeLifecycleObserver(lifecycleOwner: LifecycleOwner) {
    lifecycleOwner.lifecycle.removeObserver(this)
  }
}
