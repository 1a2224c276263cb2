/*
 * Checks the initials extensions: initials keeps each word's first letter, and
 * firstAndLastInitials keeps the first and last word's, uppercased.
 */
package com.seltafen.fitness.support.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class StringUtilsTest {
    @Test
    fun initialsTakeOneLetterAWord() {
        assertEquals("MAS", "Mary Ann Smith".initials())
    }

    @Test
    fun firstAndLastInitialsOfAFullName() {
        assertEquals("MS", "Mary Ann Smith".firstAndLastInitials())
        // A single word gives its first two letters instead.
        assertEquals("MA", "mary".firstAndLastInitials())
    }
}
