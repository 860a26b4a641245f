/*
 * Feeds made-up 5 Hz jumps through pureParseTrack and checks the Track, the exit position and the
 * trimmed rows it returns. Expected values come straight from the madeUpJump legs: the exit is the
 * first freefall row and the landing is the first row of leg 7.
 */
package com.gartano.trackparser

import kotlin.math.roundToInt
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PureParseTrackTest {
    private val legs = madeUpJump()
    private val rows = legs.flatten()
    private val exit = legs[1].first()
    private val landing = legs[7].first()

    @Test
    fun parsesFlysight1Jump() {
        val result = pureParseTrack(newTrack(), rows.toFlysight1())
        val track = result.trackEntity

        assertEquals(exit.time, track.date)
        // coords holds longitude first, while exitPosition is a latitude, longitude pair.
        assertContentEquals(arrayOf(exit.lon, exit.lat), track.coords)
        assertEquals(exit.lat to exit.lon, result.exitPosition)
        assertEquals(HEADING, track.pushDirection)
        // The deployment is found while the canopy picks up speed (leg 4).
        assertTrue(track.deploymentLatitude in legs[4].first().lat..legs[5].first().lat)
        // These range checks work because heading 60 gives a non-negative north and east speed, so
        // lat and lon only grow from row to row.
        assertTrue(track.deploymentLongitude in legs[4].first().lon..legs[5].first().lon)
        assertTrue(track.openingLoss > 0 && track.openingLoss <= legs[4].first().hmsl - legs[5].first().hmsl)
        // Freefall glides 30 m/s over 20 m/s; the opening rows before deployment bring it down a little.
        assertTrue(track.glideHeuristic > 1.3 && track.glideHeuristic < 1.5)
        assertEquals(108.0, track.peakHSpeed)
        assertEquals(67.11, track.peakHorizontalSpeed)
        assertTrue(track.hasConsistentGPSLock)
        assertEquals((exit.hmsl - landing.hmsl).roundToInt(), track.elevationChange)
        // newCsvFile runs from the exit row through the landing row, both included.
        assertEquals(rows.subList(rows.indexOf(exit), rows.indexOf(landing) + 1), result.newCsvFile)
    }

    @Test
    fun flysight2LogGivesTheSameTrack() {
        val one = pureParseTrack(newTrack(), rows.toFlysight1())
        val two = pureParseTrack(newTrack(), rows.toFlysight2())

        // Arrays inside a data class compare by reference, so coords are checked by content first
        // and then copied in before the whole Track is compared.
        assertContentEquals(one.trackEntity.coords, two.trackEntity.coords)
        assertEquals(one.trackEntity.copy(coords = two.trackEntity.coords), two.trackEntity)
        assertEquals(one.newCsvFile, two.newCsvFile)
    }

    @Test
    fun lockLostDuringTheOpeningMarksTheTrack() {
        val jump = madeUpJump(JUMP.mapIndexed { i, leg -> if (i == 2) leg.copy(hAcc = 6.0) else leg })

        // Leg 2 is the opening; an hAcc of 6 m there, up from 2 m, must clear
        // hasConsistentGPSLock.
        assertFalse(pureParseTrack(newTrack(), jump.flatten().toFlysight1()).trackEntity.hasConsistentGPSLock)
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

        // Legs 2 and 3 of SLOW_OPENING still fly 30.6 and 36 km/h horizontally, so the loss is
        // bounded by the drop from jump[4], the first leg at 21.6 km/h.
        assertTrue(track.openingLoss > 0 && track.openingLoss < jump[4].first().hmsl - jump[6].first().hmsl)
    }

    @Test
    fun falseStartInTheAircraftIsDropped() {
        // The log starts in the climbing aircraft, an exit until ten rows show no descent.
        val inAircraft = madeUpJump(listOf(Leg(11, 40.0, -5.0)) + JUMP).flatten()
        val one = pureParseTrack(newTrack(), rows.toFlysight1()).trackEntity
        val two = pureParseTrack(newTrack(), inAircraft.toFlysight1()).trackEntity

        // The prepended leg moves every later row, so both figures are compared with the plain
        // jump within a tolerance rather than exactly.
        assertEquals(one.sortAreaAboveCurve, two.sortAreaAboveCurve, 1.0)
        assertEquals(one.fortyFiveLineCrossOver, two.fortyFiveLineCrossOver, 0.1)
    }

    @Test
    fun logWithNoMovementHasNoFlight() {
        val standing = madeUpJump(listOf(Leg(20, 0.0, 0.0))).flatten()

        // Twenty standing rows never meet the exit conditions, so parsing throws.
        assertFailsWith<NoFlightFoundInFileException> { pureParseTrack(newTrack(), standing.toFlysight1()) }
    }
}
