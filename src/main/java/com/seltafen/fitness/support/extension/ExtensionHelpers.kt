/*
 * Plain-function and property forms of extension helpers, each forwarding its arguments to the
 * matching extension so it can be called without extension syntax.
 */
package com.seltafen.fitness.support.extension

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.seltafen.fitness.support.glide.LocalStorageFile

import java.util.Date

fun showShortToast(context: Context, message: String) = context.showShortToast(message)

fun showLongToast(context: Context, message: String) = context.showLongToast(message)

fun dipToPixels(context: Context, dipValue: Float): Int = context.dipToPixels(dipValue)

/**
 * The parentheses call the function isValidForGlide, not this property, so the getter does not
 * recurse.
 */
val Context.isValidForGlide: Boolean
    get() = isValidForGlide()

fun getTimeInFormat(date: Date, format: String): String = date.getTimeInFormat(format)

fun loadCircularImage(imageView: ImageView, file: LocalStorageFile, imageData: String?) =
    imageView.loadCircularImage(file, imageData)

/**
 * Both placeholders must be passed here; the extension's SMALL defaults do not apply.
 */
fun loadCircularImage(
    imageView: ImageView,
    url: String?,
    defOverride: PlaceHolderVariant,
    dynamicOverride: PlaceHolderVariant
) = imageView.loadCircularImage(url, defOverride, dynamicOverride)

fun loadImage(imageView: ImageView, drawable: Drawable?) = imageView.loadImage(drawable)
