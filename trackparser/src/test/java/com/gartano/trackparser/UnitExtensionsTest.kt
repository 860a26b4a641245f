/*
 * Pins each unit conversion and number format to one known value; Double results are compared
 * within 1e-9.
 */
package com.gartano.trackparser

import kotlin.test.Test
import kotlin.test.assertEquals

class UnitExtensionsTest {
    @Test
    fun convertsUnits() {
        // The Int conversions drop the fraction: 10 m is 32.8 ft yet gives 32, and 100 ft is 30.48
        // m yet gives 30.
        assertEquals(32, 10.toFt())
        assertEquals(30, 100.toM())
        assertEquals(90, 1.5f.toMinutes())
        assertEquals("1,234,567.5", 1234567.5.addCommas())
        assertEquals("100.0", 100.0.addCommas())
        assertEquals(32.8084, 10.0.toFt(), 1e-9)
        assertEquals(10.0, 32.8084.toM(), 1e-9)
        assertEquals(16.09344, 10.0.toKph(), 1e-9)
        assertEquals(36.0, 10.0.mpsToKph(), 1e-9)
        assertEquals(10.0, 36.0.kphToMps(), 1e-9)
        assertEquals(10.0, 14.67.ftpsToMph(), 1e-9)
        assertEquals(10.0, 16.09344.toMph(), 1e-9)
        assertEquals(14.67, 10.0.mphToFtps(), 1e-9)
        assertEquals(10.0, 107.64.toMSquare(), 1e-9)
        assertEquals(180.0, PI.radToDegree(), 1e-9)
    }
}
