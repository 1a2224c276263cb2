package com.seltafen.fitness.modules.checkin.view

import com.seltafen.fitness.ui.core.PlainFragment

/**
 * Base of the pager that shows a check-in's photos full screen.
 */
abstract class AbstractCheckInPagerFragment : PlainFragment()
