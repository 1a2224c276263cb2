/*
 * Top-level forms of existing helpers. Each one forwards unchanged to a context or view extension,
 * or to RegexUtil, and adds no logic of its own.
 */
package com.seltafen.fitness.support.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View

fun getDrawableWithTheme(context: Context, drawableRes: Int, styleRes: Int): Drawable? =
    context.getDrawableWithTheme(drawableRes, styleRes)

fun isValidMail(email: String?): Boolean = RegexUtil.isEmailValid(email)

fun animateToHeight(view: View, to: Int) = view.animateToHeight(to)

fun animateToWidth(view: View, to: Int) = view.animateToWidth(to)
