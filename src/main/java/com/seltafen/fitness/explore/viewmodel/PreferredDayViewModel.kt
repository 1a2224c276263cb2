package com.seltafen.fitness.explore.viewmodel

import androidx.lifecycle.ViewModel

/**
 * Shared with the host of PreferredDayDialogFragment; the dialog reports its choice through
 * OnPreferredDayListener and keeps no state here.
 */
class PreferredDayViewModel : ViewModel()
