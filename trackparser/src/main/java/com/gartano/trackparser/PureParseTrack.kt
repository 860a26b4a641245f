/*
 * Parses a FlySight CSV stream in one pass and derives metrics for a single flight: it finds the
 * exit, then profile area, 45-degree crossover, glide, speeds, deployment, opening loss, flare and
 * landing. Each line goes through processRow, and each parsed row updates a large set of local
 * accumulators declared up front. Reading stops at the first landing row or at the end of input.
 * If no exit survives, it throws. Otherwise the accumulators are rounded and converted into a copy
 * of the input track, and the rows from the last detected exit onward are returned with it.
 */
package com.gartano.trackparser

import java.lang.Math.rint
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import okio.BufferedSource

/**
 * Any parsed row with hAcc or vAcc above 4 marks the track as lacking consistent GPS lock.
 */
private const val HORIZONTAL_ACCURACY_THRESHOLD = 4
private const val VERTICAL_ACCURACY_THRESHOLD = 4

/**
 * Looser accuracy limits, applied only while a flare climb is in progress.
 */
private const val FLARE_VERTICAL_ACCURACY_THRESH = 10
private const val FLARE_HORIZONTAL_ACCURACY_THRESH = 10

/**
 * Horizontal window in feet, measured from the exit, over which the profile curve is sampled.
 */
private const val HORIZONTAL_TRACK_ANALYSIS_WINDOW = 1500

/**
 * Spacing in feet between profile samples, so the window holds x = 20, 40, ... up to 1500.
 */
private const val INTERVAL_IN_FT = 20
/**
 * Horizontal distance, in getDistX units, that must be travelled before glide is measured.
 */
private const val xGlideOffset = 225.0


/**
 * Gives the initial great-circle bearing from point 1 to point 2 in whole degrees. For example,
 * lat1 = lat2 = 0 with lon2 > lon1 gives x = sin(deltaLon), y = 0, so the result is 90 (east).
 */
private fun calculateBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
    // Convert latitude and longitude from degrees to radians
    val lat1Rad = lat1 * PI / 180
    val lat2Rad = lat2 * PI / 180
    val deltaLon = (lon2 - lon1) * PI / 180

    // Calculate bearing
    val x = sin(deltaLon) * cos(lat2Rad)
    val y = cos(lat1Rad) * sin(lat2Rad) - sin(lat1Rad) * cos(lat2Rad) * cos(deltaLon)
    val bearing = atan2(x, y)

    // Convert bearing from radians to degrees
    val bearingDegrees = (bearing * 180 / PI + 360) % 360

    // Adding 360 and taking the remainder maps atan2's -180..180 range onto 0..360, so -90 becomes
    // 270. Rounding can return 360 for values of 359.5 or more.
    return bearingDegrees.roundToInt()
}

fun pureParseTrack(
    inputTrack: Track,
    bufferedSource: BufferedSource
): PureResult {


    var track = inputTrack
    var csvRow: FlysightRow?

    var lastPoint: FlysightRow? = null
    val coordinateArray = mutableListOf<Coordinate>()
    var symbolStartRow: FlysightRow? = null
    // Last row's horizontal distance from the exit in feet; once it reaches the window, profile
    // sampling stops.
    var lastDistX = 0
    // Previous profile point (x, y) in feet, used as the left end for interpolation; it starts at
    // the exit itself.
    var slopePoints = arrayOf(0, 0)
    // Next x position at which a profile sample is due.
    var currentXPoint: Int = INTERVAL_IN_FT
    var csvData: MutableList<FlysightRow> = mutableListOf()
    // Line count of the latest row whose total speed fell in the 64..96 km/h band; it is compared
    // with the first lock loss at landing.
    var deploymentPointer = 0
    var deploymentLatitude = 0.0
    var deploymentLongitude = 0.0
    var deploymentDistance = 0.0
    var hasLanded = false
    // Line counts of rows whose accuracy exceeded the lock thresholds, in reading order.
    val breakOffPoints = mutableListOf<Int>()
    var symbolStartHeight = 0.0 // elevation at the detected exit
    var symbolStartPointer = 0
    var traversedDistance: Double = 0.0
    var traversedHeight: Double = 0.0
    // Height traversed at the moment horizontal travel first passed xGlideOffset; 0.0 means not
    // yet captured.
    var yGlideOffset = 0.0
    var elevationChange = 0
    var landingPointer = 0
    var flareStart: FlysightRow? = null
    var lastHSpeedKph = 0.0
    var initialHSpeed = 0.0
    var lastAcceleration = 0.0
    var currTime = 0.0
    // Holds the last 20 (elapsed time, cumulative distance) pairs; their slope gives a smoothed
    // horizontal speed.
    val distanceQueue = CircularBuffer<TimeVelocityPoint>(20)
    // Holds the last 20 (elapsed time, step speed) pairs; their slope gives horizontal
    // acceleration.
    val velocityQueue = CircularBuffer<TimeVelocityPoint>(20)
    var skydiveCheck = false
    var done90 = false
    var deployed = false
    var prevAcc = false
    var minAcc = 0.0
    var myMin = Double.MAX_VALUE
    var elevationAtMinHSpeed = 0.0
    var openingLoss = 500.0
    var isFlysight2 = false
    // Cumulative horizontal distance at which path distance first equalled or exceeded height
    // lost, taken only once it is at least 50.
    var crossOver: Double = 0.0
    var pushDirection: Int? = null
    var fiftyMeterBelowRow: FlysightRow? = null
    // Latitude and longitude of the exit row, in that order.
    var leftExit = Pair(0.0, 0.0)

    // use closes the source on normal exit, on the landing break and when an exception is thrown.
    bufferedSource.use { stream ->
        var count = 0

        while (!stream.exhausted()) {
            // The exhausted() check guarantees that at least one more line exists, so the line
            // read is not null.
            val line = stream.readUtf8Line()!!

            // Once a $FLYS marker is seen, every later line is parsed in FlySight 2 form; the flag
            // is never cleared.
            if (line.contains("\$FLYS")) {
                isFlysight2 = true
            }

            // A null result (for example from a header line) skips all processing, but count still
            // advances.
            csvRow = processRow(line, isFlysight2)

            if (csvRow != null) {

                //If we haven't found the start of the exit yet
                if (symbolStartRow == null && count > 1 &&
                    // and we have both a minimum horizontal and vertical accuracy of less than 15
                    // and a horizontal velo and vertical velo of 1 or greater than we've taken off
                    findHypotenuse(
                        abs(csvRow.velN),
                        abs(csvRow.velE)
                    ) >= 1 &&
                    abs(csvRow.velD) >= 1 &&
                    (csvRow.hAcc < 15.0 && csvRow.vAcc < 15.0)
                ) {
                    // count > 1 ignores the first two lines. Every exit detection resets the
                    // per-flight track fields and empties csvData, so the returned rows start at
                    // this row.
                    symbolStartRow = csvRow
                    track = track.copy(
                        date = csvRow.time,
                        coords = arrayOf(csvRow.lon, csvRow.lat),
                        heightMSL = csvRow.hmsl.toInt(),
                        flareHeight = 0.0,
                        isFlareGPSLocked = false,
                        peakHorizontalSpeed = 0.0,
                        distanceTraversed = 0.0,
                        hasConsistentGPSLock = true
                    )
                    leftExit = Pair(csvRow.lat, csvRow.lon)
                    symbolStartHeight = csvRow.hmsl
                    symbolStartPointer = count
                    csvData = mutableListOf()
                }
                csvData.add(csvRow)

                //Track 50m below the exit point for the push direction
                if (symbolStartRow != null &&
                    fiftyMeterBelowRow == null &&
                    (symbolStartHeight - csvRow.hmsl) >= 50.0
                ) {
                    // Set once per parse, because the false-start reset does not clear it. The
                    // bearing runs from the exit to the first row at least 50 below it.
                    fiftyMeterBelowRow = csvRow
                    pushDirection = calculateBearing(
                        symbolStartRow.lat,
                        symbolStartRow.lon,
                        csvRow.lat,
                        csvRow.lon
                    )
                }

                // If we haven't left the aircraft but the current height is the start of track
                if ((symbolStartHeight - csvRow.hmsl) < 5.0 || abs(csvRow.velD) < 10) {
                    // We should reset all start values
                    if (symbolStartRow != null &&
                        count == symbolStartPointer + 10
                    ) { // ten rows after the start
                        // Ten rows after a detected exit, a still-small height loss or slow
                        // descent means it was a false start, so the start state is cleared. The
                        // speed and deployment accumulators are not cleared by this reset.
                        slopePoints = arrayOf(0, 0)
                        // count must equal symbolStartPointer + 10 exactly, so the reset is tried
                        // on one line only; if that line is not a parsed row, the check is skipped
                        // for this exit.
                        lastDistX = 0
                        symbolStartRow = null
                        hasLanded = false
                        currentXPoint = INTERVAL_IN_FT
                        traversedDistance = 0.0
                        traversedHeight = 0.0
                        yGlideOffset = 0.0
                        crossOver = 0.0
                        coordinateArray.clear()
                        track = track.copy(sortAreaAboveCurve = 0.0)
                        flareStart = null
                        breakOffPoints.clear()
                    }
                }

                // Samples the exit-relative profile every 20 ft of horizontal distance and sums
                // |y| at each sample into sortAreaAboveCurve.
                if (symbolStartRow != null && lastDistX < HORIZONTAL_TRACK_ANALYSIS_WINDOW) {
                    val distX = symbolStartRow.getDistX(csvRow).toFt().toInt()
                    val distY = symbolStartRow.getDistY(csvRow).toFt().toInt()
                    val newPoint = arrayOf(distX, distY)

                    lastDistX = distX

                    // A single row can emit several samples. With currentXPoint at 20 and a new x
                    // of 65, samples at 20, 40 and 60 are added and currentXPoint ends at 80.
                    while (newPoint[0] > currentXPoint &&
                        currentXPoint <= HORIZONTAL_TRACK_ANALYSIS_WINDOW
                    ) {

                        val interpolatedY = getYFromPointSlope(
                            currentXPoint,
                            slopePoints,
                            newPoint
                        ) // calculated y value from interpolated fit through the localized csv data

                        coordinateArray.add(
                            Coordinate(
                                currentXPoint,
                                interpolatedY
                            )
                        )

                        track = track.copy(
                            sortAreaAboveCurve = track.sortAreaAboveCurve + abs(interpolatedY)
                        )

                        currentXPoint += INTERVAL_IN_FT
                    }

                    // The new point becomes the left end for the next interpolation, even if no
                    // sample fell inside this step.
                    slopePoints = newPoint
                }


                if (lastPoint != null && symbolStartRow != null) {
                    // Distance is the sum of step lengths along the path, not the straight-line
                    // distance from the exit; height adds the absolute vertical change of each
                    // step.
                    traversedDistance += lastPoint.getDistX(csvRow)
                    traversedHeight += abs(lastPoint.getDistY(csvRow))

                    if (traversedDistance >= abs(traversedHeight)) {
                        if (traversedDistance >= 50 && crossOver == 0.0) {
                            crossOver = traversedDistance
                        }
                    }
                }

                if (symbolStartRow != null && lastPoint != null) {
                    val horizontalDiff = lastPoint.getDistX(csvRow)
                    val change = getChangeInTime(lastPoint, csvRow)
                    val vSpeedKph = csvRow.velD.mpsToKph()
                    val speedMps = horizontalDiff / change
                    val accelerationMps: Double?
                    val hVelocityKph: Double?

                    currTime += change
                    // currTime is the elapsed time since the first step after exit. The
                    // false-start reset does not clear it.
                    velocityQueue.add(TimeVelocityPoint(currTime, speedMps))

                    if (velocityQueue.isFull()) {
                        // The acceleration is null until 20 speeds have been collected.
                        accelerationMps = getSlope(velocityQueue.getLastElements())
                    } else {
                        accelerationMps = null
                    }


                    distanceQueue.add(TimeVelocityPoint(currTime, traversedDistance))

                    if (distanceQueue.isFull()) {
                        // The slope of cumulative distance over time gives an average speed across
                        // the 20 samples, rather than the speed of a single step.
                        val smoothedSpeedMps = getSlope(distanceQueue.getLastElements())
                        hVelocityKph = smoothedSpeedMps.mpsToKph()
                    } else {
                        hVelocityKph = null
                    }

                    if (hVelocityKph != null) {
                        // Near-level descent combined with more than 30 km/h horizontal within 50
                        // lines of the exit marks the track as a skydive.
                        if (vSpeedKph < 5.0 && hVelocityKph > 30.0 && count - symbolStartPointer < 50) {
                            skydiveCheck = true
                        }

                        // The peak is stored in km/h, rounded to a whole number by rint.
                        if (hVelocityKph > track.peakHorizontalSpeed) {
                            track = track.copy(
                                peakHorizontalSpeed = rint(hVelocityKph),
                            )
                        }

                        if (hVelocityKph > 90) {
                            done90 = true
                        }

                        // A null acceleration counts as 0.0 when compared with the previous value.
                        val pAcc = (accelerationMps ?: 0.0) > lastAcceleration

                        // Records the acceleration at each point where it switches from rising to
                        // falling, after 90 km/h has been reached and before deployment. Because
                        // minAcc starts at 0, only negative values are kept.
                        if (prevAcc && !pAcc && !deployed && done90) {
                            minAcc = min(accelerationMps!!, minAcc)
                        }


                        // Deployment is the first rise in smoothed speed after 90 km/h while still
                        // below 40 km/h. For example, ...95, 36, 38 deploys at the 38 row. It is
                        // never cleared afterwards.
                        if (!deployed && hVelocityKph > lastHSpeedKph) {
                            deployed =
                                hVelocityKph < 40 && done90
                            if (deployed) {
                                deploymentLatitude = csvRow.lat
                                deploymentLongitude = csvRow.lon
                            }
                        }

                        // Captures the height of the first post-deployment row below 30 km/h
                        // horizontal.
                        if (deployed && hVelocityKph < 30.0 && elevationAtMinHSpeed == 0.0) {
                            elevationAtMinHSpeed = csvRow.hmsl
                        }

                        // 500.0 is the unset marker. Opening loss is the height dropped from that
                        // point, once it is set, until descent falls to 17 km/h or below.
                        if (deployed && vSpeedKph <= 17 && openingLoss == 500.0 && elevationAtMinHSpeed != 0.0) {
                            openingLoss = elevationAtMinHSpeed - csvRow.hmsl
                        }

                        prevAcc = pAcc
                        // The first smoothed speed becomes initialHSpeed; after parsing, a value
                        // above 30 also flags a skydive.
                        if (lastHSpeedKph == 0.0) {
                            initialHSpeed = hVelocityKph
                        }

                        lastHSpeedKph = hVelocityKph

                        if (accelerationMps != null) {
                            lastAcceleration = accelerationMps
                        }
                    }
                }


                if (symbolStartRow != null) {
                    val vSpeedKph = csvRow.velD.mpsToKph()
                    // lastHSpeedKph was updated above for this row once the distance queue is
                    // full.
                    val totalSpeed = sqrt(
                        (lastHSpeedKph * lastHSpeedKph) + (vSpeedKph * vSpeedKph)
                    )

                    if (totalSpeed > 64 && totalSpeed < 96) {
                        // Overwritten on every qualifying row, so the last row in the band wins.
                        deploymentPointer = count
                        deploymentDistance = traversedDistance
                    }
                }

                // Glide is only measured after xGlideOffset of horizontal travel, relative to the
                // height traversed at that point
                val glideDistance = traversedDistance - xGlideOffset
                val glideHeight = traversedHeight - yGlideOffset

                // Runs without an exit too, but traversed values stay at zero until one is
                // detected.
                if (glideDistance > 0 && yGlideOffset == 0.0) {
                    yGlideOffset = traversedHeight
                }

                // Updated on every row until deployment, so the final value is the last
                // pre-deployment ratio. For example, glideDistance 300 over glideHeight 100 gives
                // 3.0.
                if (glideDistance > 0 && glideHeight > 0.0 && !deployed) {
                    val heuristic = glideDistance / glideHeight

                    track = track.copy(
                        glideHeuristic = heuristic,
                    )
                }

                if (symbolStartRow != null && lastPoint != null) {
                    // A flare is a run of rows with rising hmsl. It starts at the row before the
                    // first climb and ends at the first row that does not climb.
                    val jump = csvRow.hmsl > lastPoint.hmsl

                    if (jump && flareStart == null) {
                        flareStart = lastPoint

                        track = track.copy(
                            isFlareGPSLocked = true
                        )
                    }

                    if (flareStart != null && !jump) {
                        flareStart = null
                    }

                    if (flareStart != null) {
                        if (csvRow.hAcc.toFloat() > FLARE_HORIZONTAL_ACCURACY_THRESH ||
                            csvRow.vAcc.toFloat() > FLARE_VERTICAL_ACCURACY_THRESH
                        ) {
                            track = track.copy(
                                isFlareGPSLocked = false
                            )
                        }

                        // flareHeight keeps the largest climb over any run. For example, hmsl 100,
                        // 101, 103 gives differences of 1 and 3, so the height is 3.
                        val elevationDiff = csvRow.hmsl - flareStart.hmsl
                        if (elevationDiff > track.flareHeight) {
                            track = track.copy(
                                flareHeight = rint(elevationDiff)
                            )
                        }
                    }
                }


                // This check applies to every parsed row, including those read before any exit is
                // detected.
                if (csvRow.hAcc.toFloat() > HORIZONTAL_ACCURACY_THRESHOLD ||
                    csvRow.vAcc.toFloat() > VERTICAL_ACCURACY_THRESHOLD
                ) {

                    track = track.copy(
                        hasConsistentGPSLock = false
                    )

                    //We found a point that lost satellite lock !! We can no long classify this point
                    breakOffPoints.add(count)
                }

                //If we've landed
                if (symbolStartRow != null &&
                    done90 &&
                    csvRow.velD <= 1.0 &&
                    findHypotenuse(
                        abs(csvRow.velN),
                        abs(csvRow.velE)
                    ) <= 1.0
                ) {
                    // Height lost from exit to landing, rounded. It is stored as elevationChange.
                    elevationChange = (symbolStartRow.hmsl - csvRow.hmsl).roundToInt()
                    landingPointer = count
                    hasLanded = true

                    //The track is only valid if satellite lock wasn't lost before deployment
                    if (breakOffPoints.isEmpty() || deploymentPointer < breakOffPoints[0]) {
                        track = track.copy(
                            hasConsistentGPSLock = true
                        )
                    }
                    // Stops reading, so later lines, including any later flight, are ignored.
                    break
                }

                // Only parsed rows become lastPoint, and the landing row never does because of the
                // break.
                lastPoint = csvRow
            }
            // count counts every line read, parsed or not, so pointers and break-off points are
            // line indices.
            count++
        }
    }

    if (symbolStartRow == null) {
        throw NoFlightFoundInFileException()
    }

    // peakHSpeed stays in km/h; peakHorizontalSpeed below is converted with toMph.
    val peakHSpeed = round(track.peakHorizontalSpeed, 2)

    if (initialHSpeed > 30) {
        skydiveCheck = true
    }

    // isSliderOff compares the km/h peak against 80. distanceTraversed is the distance at the last
    // deployment-band row, not the total path. hmsl is the exit height, while heightMSL goes
    // through toFt.
    return PureResult(
        trackEntity = track.copy(
            isSkydive = skydiveCheck,
            heightMSL = track.heightMSL.toFt(),
            hmsl = symbolStartHeight.roundToInt(),
            flareHeight = round(track.flareHeight, 2),
            peakHorizontalSpeed = round(track.peakHorizontalSpeed.toMph(), 2),
            peakHSpeed = peakHSpeed,
            distanceTraversed = round(deploymentDistance, 2),
            sortAreaAboveCurve = round(track.sortAreaAboveCurve, 2),
            fortyFiveLineCrossOver = crossOver,
            glideHeuristic = round(track.glideHeuristic, 2),
            isSliderOff = peakHSpeed < 80 && !skydiveCheck,
            openingDeceleration = round(minAcc, 1),
            openingLoss = round(openingLoss, 1),
            pushDirection = pushDirection,
            elevationChange = elevationChange,
            deploymentLatitude = deploymentLatitude,
            deploymentLongitude = deploymentLongitude
        ),
        exitPosition = leftExit,
        newCsvFile = csvData,
    )
}
