package com.seltafen.fitness.ui.home

import android.app.Activity
import android.app.Dialog

/**
 * Whether the activity's loading dialog is on screen.
 */
fun Dialog?.isVisible(activity: Activity): Boolean = this?.isShowing == true && !activity.isFinishing
