package com.seltafen.fitness.support.utils

import android.view.View

/** The receiver forms of Visibility and optimizedImageUrl (ViewUtilsKt.kt) that many callers use. */
fun Boolean.Visibility(vararg views: View?) = Visibility(this, *views)

fun String.optimizedImageUrl(): String = optimizedImageUrl(this)
