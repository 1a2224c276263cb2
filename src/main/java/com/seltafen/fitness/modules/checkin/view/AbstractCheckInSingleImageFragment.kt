package com.seltafen.fitness.modules.checkin.view

import com.seltafen.fitness.ui.core.PlainFragment

/**
 * Base of the full-screen check-in photo pages.
 */
abstract class AbstractCheckInSingleImageFragment : PlainFragment()
