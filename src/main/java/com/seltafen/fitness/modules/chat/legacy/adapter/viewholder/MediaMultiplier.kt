package com.seltafen.fitness.modules.chat.legacy.adapter.viewholder

/**
 * Scale of a media preview against its 70%-of-screen cap (see the size comments in the holders):
 * received videos share the received images' 0.6, sent images and videos use 2.
 */
internal fun multiplierValue(): Double = 0.6

internal fun computeMultiplier(): Double = 2.0

internal fun initialMultiplier(): Double = 2.0
