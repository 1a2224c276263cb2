package com.seltafen.fitness.support.utils

import android.content.Context
import android.graphics.drawable.Drawable

fun getDrawableWithTheme(context: Context, drawableRes: Int, styleRes: Int): Drawable? =
    context.getDrawableWithTheme(drawableRes, styleRes)

fun isValidMail(email: String?): Boolean = RegexUtil.isEmailValid(email)
