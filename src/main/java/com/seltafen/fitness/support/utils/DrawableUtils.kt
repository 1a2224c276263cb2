package com.seltafen.fitness.support.utils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.res.ResourcesCompat

/**
 * The drawable with its theme attributes resolved against styleRes.
 */
fun Context.getDrawableWithTheme(@DrawableRes drawableRes: Int, @StyleRes styleRes: Int): Drawable? {
    val themed = ContextThemeWrapper(this, styleRes)
    return ResourcesCompat.getDrawable(resources, drawableRes, themed.theme)
}
