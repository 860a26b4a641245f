package com.gartano.trackparser

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Mean Earth radius in metres, so getDistX returns metres.
 */
private const val EARTH_RADIUS_M = 6371000.0

/**
 * One GPS sample of a FlySight log: time is an ISO-8601 instant, lat and lon are in degrees, hmsl
 * in metres, the velocities in m/s and the accuracies in metres.
 */
data class FlysightRow(
    val time: String,
    val lat: Double,
    val lon: Double,
    val hmsl: Double,
    val velN: Double,
    val velE: Double,
    val velD: Double,
    val hAcc: Double,
    val vAcc: Double
)

/**
 * Reads one line of a FlySight log. FlySight 1 samples are plain CSV rows
 * (time,lat,lon,hMSL,velN,velE,velD,hAcc,vAcc,...); FlySight 2 samples are the $GNSS lines, with
 * the same columns after the tag. Headers, units, other $ lines and malformed lines give null.
 */
fun processRow(line: String, isFlysight2: Boolean): FlysightRow? {
    val fields = line.split(",")
    val columns = if (isFlysight2) {
        // split always yields at least one field, so fields[0] exists. In FlySight 2 mode only
        // $GNSS lines parse.
        if (fields[0] != "\$GNSS") return null
        fields.drop(1)
    } else {
        fields
    }
    if (columns.size < 9) return null
    /**
     * map is inline, so this return leaves processRow: one unparsable number makes the whole line
     * null.
     */
    val values = columns.subList(1, 9).map { it.toDoubleOrNull() ?: return null }

    return FlysightRow(
        columns[0], values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7]
    )
}

/**
 * Horizontal distance over the ground, in metres, from this row's position to the other's
 * (haversine).
 */
fun FlysightRow.getDistX(other: FlysightRow): Double {
    // Haversine formula on a sphere; the result is independent of the order of the two rows.
    val dLat = Math.toRadians(other.lat - lat)
    val dLon = Math.toRadians(other.lon - lon)
    val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(lat)) * cos(Math.toRadians(other.lat)) * sin(dLon / 2).pow(2)
    return 2 * EARTH_RADIUS_M * asin(sqrt(a))
}

/**
 * Height difference in metres from this row to the other, negative on a descent.
 */
fun FlysightRow.getDistY(other: FlysightRow): Double {
    return other.hmsl - hmsl
}
