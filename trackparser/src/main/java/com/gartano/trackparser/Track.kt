/*
 * Holds one recorded track as a serializable record of identifiers, file location, timestamps and
 * computed flight metrics. Many fields have defaults, so input that leaves them out still decodes,
 * with zero, false, empty or null values. The two computed properties split the coordinate pair,
 * which is stored longitude first.
 */
package com.gartano.trackparser

import kotlinx.serialization.Serializable

/**
 * A recorded track and the metrics computed from it.
 */
@Serializable
data class Track(
    val _id: String,
    val date: String = "",
    val timestamp: Long,
    val localDate: String,
    val localTimezone: String,
    val userId: String,
    val exitId: String? = null,
    val dropzoneId: String? = null,
    val coords: Array<Double>, // [longitude, latitude]
    val fileLocation: String,
    val fileName: String,
    val heightMSL: Int,
    val hmsl: Int = 0,
    val flareHeight: Double = 0.0,
    val isFlareGPSLocked: Boolean = false,
    val peakHorizontalSpeed: Double = 0.0,
    val peakHSpeed: Double = 0.0,
    val distanceTraversed: Double = 0.0,
    val sortAreaAboveCurve: Double = 0.0,
    val fortyFiveLineCrossOver: Double = 0.0,
    val glideHeuristic: Double = 0.0,
    val hasConsistentGPSLock: Boolean = false,
    val suit: String?,
    val conditions: String = "",
    val hash: String,
    val isSkydive: Boolean = false,
    val isSliderOff: Boolean = false,
    val openingDeceleration: Double = 0.0,
    val openingLoss: Double = 0.0,
    val baselineTrackId: String? = null,
    val baselineUserId: String? = null,
    val pushDirection: Int? = null,
    val elevationChange: Int = 0,
    val deploymentLatitude: Double = 0.0,
    val deploymentLongitude: Double = 0.0,
    val elevationGainedAfterDeployment: Int = 0,
    val timeDiffFromDeployment: Double = 0.0,
) {
    /**
     * Reads index 1 because coords is ordered longitude then latitude. The size of coords is not
     * checked when a Track is built, so an array shorter than two elements only throws here, on
     * access.
     */
    val latitude : Double
        get() = coords[1]

    /**
     * Index 0 holds longitude. For coords [8.5, 47.3], this returns 8.5 and latitude returns 47.3.
     */
    val longitude : Double
        get() =coords[0]
}
