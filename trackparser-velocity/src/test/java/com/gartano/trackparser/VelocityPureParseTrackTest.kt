/*
 * Runs pureParseTrack on made-up 5 Hz jumps and checks what the velocity parser derives from them.
 * The fields name the rows it should land on: the first freefall row is the exit and the first row
 * of leg 7 is the landing. Every check must hold for both the FlySight 1 form and the FlySight 2
 * form of the same rows.
 */
package com.gartano.trackparser

import kotlin.math.roundToInt
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class VelocityPureParseTrackTest {
    private val legs = madeUpJump()
    private val rows = legs.flatten()
    private val exit = legs[1].first()
    // This parser deploys at the first row under 40 km/h after 90 km/h: the first of the canopy's legs.
    private val deployment = legs[3].first()
    private val landing = legs[7].first()

    @Test
    fun parsesFlysight1And2Jumps() {
        for (log in listOf(rows.toFlysight1(), rows.toFlysight2())) {
            val result = pureParseTrack(newTrack(), log)
            val track = result.trackEntity

            assertEquals(exit.time, track.date)
            assertContentEquals(arrayOf(exit.lon, exit.lat), track.coords)
            assertEquals(HEADING, track.pushDirection)
            // 30 m/s of horizontal freefall is 108 km/h, and 108 / 1.609344 rounds to 67.11 mph.
            assertEquals(108.0, track.peakHSpeed)
            assertEquals(67.11, track.peakHorizontalSpeed)
            assertEquals(deployment.lat to deployment.lon, track.deploymentLatitude to track.deploymentLongitude)
            // From the first canopy row to the first row of leg 5, the rows drop 9 × 1.8 + 20 ×
            // 1.4 + 0.8 = 45.0 m.
            assertEquals(round(deployment.hmsl - legs[5].first().hmsl, 1), track.openingLoss)
            assertTrue(track.hasConsistentGPSLock)
            assertEquals((exit.hmsl - landing.hmsl).roundToInt(), track.elevationChange)
            assertEquals(deployment.hmsl.roundToInt() - landing.hmsl.roundToInt(), track.elevationGainedAfterDeployment)
            // Deployment to landing spans 10 + 20 + 150 + 3 = 183 rows of 0.2 s each, which is
            // 36.6 s.
            assertEquals(36.6, track.timeDiffFromDeployment)
            assertEquals(rows.subList(rows.indexOf(exit), rows.indexOf(landing) + 1), result.newCsvFile)
        }
    }

    @Test
    fun lockLostDuringTheOpeningStillReportsDeploymentToLanding() {
        val jump = madeUpJump(JUMP.mapIndexed { i, leg -> if (i == 2) leg.copy(hAcc = 6.0) else leg })
        val track = pureParseTrack(newTrack(), jump.flatten().toFlysight1()).trackEntity

        // Leg 2 is the opening, and its hAcc is raised from 2 m to 6 m. That clears the lock flag
        // but must leave the deployment-to-landing time unchanged.
        assertFalse(track.hasConsistentGPSLock)
        assertEquals(36.6, track.timeDiffFromDeployment)
    }

    @Test
    fun flagsComeFromThisLog() {
        val track = pureParseTrack(newTrack(), madeUpJump(SLOW_SKYDIVE).flatten().toFlysight1()).trackEntity

        assertTrue(track.isSkydive)
        assertFalse(track.isSliderOff)
        assertFalse(track.isFlareGPSLocked)
    }

    @Test
    fun openingLossStartsOnceTheCanopyIsUnder30() {
        val jump = madeUpJump(SLOW_OPENING)
        val track = pureParseTrack(newTrack(), jump.flatten().toFlysight1()).trackEntity

        // In SLOW_OPENING, legs 2 and 3 still fly 8.5 and 10 m/s horizontally (30.6 and 36 km/h),
        // so the loss starts at jump[4], the first leg at 6 m/s.
        assertEquals(round(jump[4].first().hmsl - jump[6].first().hmsl, 1), track.openingLoss)
    }
}
