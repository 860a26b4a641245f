/*
 * Gives the signed elapsed seconds between two ISO-8601 instant strings, such as two FlysightRow
 * times.
 */
package com.gartano.trackparser

import kotlin.time.Instant

fun getChangeInTime(start: FlysightRow, currentFlysightRow: FlysightRow): Double {
    return secondsBetween(start.time, currentFlysightRow.time)
}

fun secondsBetween(isoInstant1: String, isoInstant2: String): Double {
    val i1 = Instant.parse(isoInstant1)
    val i2 = Instant.parse(isoInstant2)
    // The result is negative if the second instant comes first.
    val differenceAsDuration = i2 - i1
    val nanoseconds = differenceAsDuration.inWholeNanoseconds

    return nanoseconds.div(1e9)
}
