/*
 * Picks avatar background colours from a resource array, either at random or stably from a
 * string's character codes.
 */
package com.seltafen.fitness.ui.utils

import android.app.Application
import com.seltafen.fitness.ui.R
import org.koin.core.KoinComponent
import org.koin.core.inject

object ColourUtils : KoinComponent {

    val app: Application by inject()
    private val colorArray: IntArray =
        app.resources.getIntArray(R.array.avatar_background_colors)

    private val noOfColors = colorArray.size

    fun getRandomColorId(): Int {
        val random = (0.until(noOfColors)).random()
        return colorArray[random]
    }

    fun getRandomColorId(str : String): Int {
        if (str.isBlank())
            return colorArray[0]
        // Example with 5 colours: "AB" sums 65+66=131, and 131 rem 5 = 1, so index 1 is returned.
        val sum = str.map { it.code }.sum()
        val mod = sum.rem(noOfColors)
        return colorArray[mod]
    }

}
