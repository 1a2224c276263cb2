/*
 * Checks formatActivityReadable: counts under a thousand print unchanged, and larger ones become
 * thousands truncated to one decimal, 1599 giving 1.5k. A whole value such as -2000 prints as -2k.
 */
package com.seltafen.fitness.support.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class NumberFormatterTest {
    @Test
    fun activityCountsShortenToThousandsByTruncating() {
        assertEquals("999", NumberFormatter.formatActivityReadable(999))
        assertEquals("1.5k", NumberFormatter.formatActivityReadable(1599))
        assertEquals("-2k", NumberFormatter.formatActivityReadable(-2000))
    }
}
