/*
 * Checks that secondsBetween gives the second instant minus the first, in seconds, so an earlier
 * second instant gives a negative result.
 */
package com.gartano.trackparser

import kotlin.test.Test
import kotlin.test.assertEquals

class TimeHelpersTest {
    @Test
    fun secondsBetweenIsSigned() {
        assertEquals(1.5, secondsBetween("2026-06-01T12:00:00Z", "2026-06-01T12:00:01.500Z"))
        assertEquals(-0.2, secondsBetween("2026-06-01T12:00:00.200Z", "2026-06-01T12:00:00Z"))
    }
}
