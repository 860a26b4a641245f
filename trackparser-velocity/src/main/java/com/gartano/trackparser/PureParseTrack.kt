/*
 * Reads a FlySight-style CSV track line by line, turns each line it can parse into a FlysightRow,
 * and derives jump statistics into a copy of the given Track. It returns that copy together with
 * the exit latitude/longitude and the rows kept from the detected start. One pass keeps all state
 * in local variables. It first looks for a start row, then runs each later row through profile
 * sampling, distance and height totals, speed and acceleration statistics, canopy-deployment and
 * flare detection, and GPS-accuracy checks, and it stops at the first landing row. After the pass
 * the totals are rounded and converted into the final copy, and a file with no start row raises
 * NoFlightFoundInFileException.
 */
package com.gartano.trackparser

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import okio.BufferedSource
import okio.use

/**
 * Any row whose hAcc or vAcc exceeds these limits marks the track as lacking consistent GPS lock.
 */
private const val HORIZONTAL_ACCURACY_THRESHOLD = 4
private const val VERTICAL_ACCURACY_THRESHOLD = 4
/**
 * Looser accuracy limits that apply only while a flare (a run of rising hmsl) is in progress.
 */
private const val FLARE_VERTICAL_ACCURACY_THRESH = 10
private const val FLARE_HORIZONTAL_ACCURACY_THRESH = 10
/**
 * Horizontal extent, in feet, of the sampled flight profile: no interval point is added beyond it,
 * and sampling stops once the latest x reaches it.
 */
private const val HORIZONTAL_TRACK_ANALYSIS_WINDOW = 1500
private const val INTERVAL_IN_FT = 20
/**
 * Traversed distance excluded before the glide ratio is computed; the height accumulated when
 * distance first passes it becomes yGlideOffset.
 */
private const val xGlideOffset = 225.0

fun pureParseTrack(
    inputTrack: Track,
    bufferedSource: BufferedSource,
): PureResult {
        // Every statistic is written by copying this value, so the returned Track is inputTrack
        // with only the fields named in those copies replaced.
        var newTrack = inputTrack
        val intervalPoints = ArrayList<Coordinate>()
        var startRow: FlysightRow? = null
        var previousRow: FlysightRow?  = null
        var traversedDistance = 0.0
        var traversedHeight = 0.0
        // Holds traversedDistance as of the last row whose total speed fell between 64 and 96
        // km/h; it is reported as distanceTraversed.
        var savedTraversedDistance = 0.0
        var yGlideOffset = 0.0
        var exitPosition = Pair(0.0, 0.0)
        var flareStart: FlysightRow? = null
        /**
         * Track pointers that lose lock so we can see if it interferes
         * with the deploy point
         */
        val lostLockPointers = ArrayList<Int>()
        /*
          Horizontal distance in feet between the start row and the
          latest row
         */
        var lastDistX = 0
        /*
          Last coordinate point of the flight path in 2 dimensions.
          x = horizontal distance from first flysight row
          y = height in altitude from first flysight row
         */
        var p1 = arrayOf(0, 0)
        /*
          The next x value at which a point is added to intervalPoints.
          This ensures we have a point every 20 feet in the
          x direction.
         */
        var curX = INTERVAL_IN_FT
        var timeElapsedAtDeployment = 0.0
        var deploymentElevation = 0
        var deploymentPointer = 0
        var deploymentLatitude = 0.0
        var deploymentLongitude = 0.0
        var hasLanded = false
        var startHeight = 0.0
        var startIndex = 0
        var newCSVFile = ArrayList<FlysightRow>()
        var landingIndex = 0
        var elevationChange = 0
        var lastSpeedKph = 0.0
        var firstObservedHSpeedKph = 0.0
        var lastAcceleration = 0.0
        var elapsedTime = 0.0
        // Holds the latest 20 (elapsed time, horizontal km/h) points; acceleration is computed
        // only once the buffer is full.
        val velocityBuffer = CircularBuffer<TimeVelocityPoint>(20)
        var hasSpeedSurpassed90 = false
        var hasCanopyFullyDeployed = false
        var wasHAccIncreasing = false
        // Starts at 0 and changes only through min, so it stays 0 unless a negative acceleration
        // is seen at an opening.
        var minOpeningDeceleration = 0.0
        var minHSpeedKph = Double.MAX_VALUE
        var elevationAtMinHSpeed = 0.0
        var openingLoss = 500.0
        var isSkydive = false
        // 0.0 means the crossover has not happened yet; it is set once.
        var fortyFiveDegreeLineCrossOver = 0.0
        var isFlysight2 = false
        // Bearing in whole degrees from the start row to fiftyMeterBelowRow; it stays null if the
        // track never drops 50 below the start height.
        var pushDirection: Int? = null
        var fiftyMeterBelowRow: FlysightRow? = null

        bufferedSource.use { source ->

            var i = 0
            while (!source.exhausted()) {
                // The loop runs only while data remains, so a line is available here.
                val line = source.readUtf8Line()!!
                // Once any line contains $FLYS, that line and every later one are parsed in the
                // second format; the flag is never cleared.
                if (line.contains("\$FLYS")) {
                    isFlysight2 = true
                }
                // Lines that processRow does not turn into a row still advance i, so indices count
                // input lines, not rows.
                val row = processRow(line, isFlysight2)

                if (row != null) {
                    // A start needs horizontal and vertical speed of at least 1 with hAcc and vAcc
                    // under 15, and it skips the first two input lines. It is only looked for
                    // while startRow is null, so a new start can be found after a reset.
                    if (startRow == null &&
                        i > 1 &&
                        (findHypotenuse(abs(row.velN), abs(row.velE)) >= 1.0) &&
                        (abs(row.velD) >= 1.0) &&
                        row.hAcc < 15 && row.vAcc < 15
                    ) {
                        startRow = row
                        // Start-of-flight fields are reset here so that a restart does not keep
                        // values from an abandoned start.
                        newTrack = newTrack.copy(
                            date = row.time,
                            coords = arrayOf(row.lon, row.lat),
                            heightMSL = row.hmsl.toInt(),
                            flareHeight = 0.0,
                            isFlareGPSLocked = false,
                            peakHorizontalSpeed = 0.0,
                            distanceTraversed = 0.0,
                            hasConsistentGPSLock = true
                        )
                        exitPosition = Pair(row.lat, row.lon)
                        startHeight = row.hmsl
                        startIndex = i
                        // Drops the rows collected before this start, so newCSVFile begins with
                        // the start row itself.
                        newCSVFile = ArrayList()
                    }

                    newCSVFile.add(row)

                    // Captured once: the first row at least 50 below startHeight fixes the push
                    // direction.
                    if (startRow != null && fiftyMeterBelowRow == null && (startHeight - row.hmsl) >= 50) {
                        fiftyMeterBelowRow = row
                        pushDirection = calculateBearing(startRow.lat, startRow.lon, row.lat, row.lon)
                    }

                    // Not started means less than 5 of height lost since the start, or a vertical
                    // speed under 10 in magnitude. For example, a start at 3000 and a row at 2998
                    // gives 2 lost, so the flight has not started.
                    val hasNotStartedFlying =
                        ((startHeight - row.hmsl) < 5 || abs(row.velD) < 10)

                    // Reset if the flight still hasn't started 10 rows after the detected start
                    if (startRow != null && i == startIndex + 10 && hasNotStartedFlying) {
                        // This is checked only on the exact index startIndex + 10, and only if
                        // that line parsed into a row.
                        p1 = arrayOf(0, 0)
                        lastDistX = 0
                        startRow = null
                        elapsedTime = 0.0
                        hasLanded = false
                        curX = INTERVAL_IN_FT
                        traversedDistance = 0.0
                        traversedHeight = 0.0
                        yGlideOffset = 0.0
                        fortyFiveDegreeLineCrossOver = 0.0
                        intervalPoints.clear()
                        newTrack = newTrack.copy(sortAreaAboveCurve = 0.0)
                        flareStart = null
                        lostLockPointers.clear()
                    }

                    /*
                      Get new 2-Dimensional point relative to first coordinate
                     */
                    if (startRow != null &&
                        lastDistX < HORIZONTAL_TRACK_ANALYSIS_WINDOW
                    ) {
                        // x and y are the start row's horizontal and vertical offsets to this row,
                        // converted to feet and truncated to Int.
                        val x = startRow.getDistX(row).toFt().toInt()
                        val y = startRow.getDistY(row).toFt().toInt()
                        val newPoint = arrayOf(x, y)
                        lastDistX = x
                        // Adds one point for each 20 ft boundary passed since p1, with y
                        // interpolated between p1 and newPoint. For example, p1 x 10, newPoint x
                        // 45 and curX 20 give points at 20 and 40, and curX becomes 60. Each
                        // point's |y| is added to sortAreaAboveCurve.
                        while (newPoint[0] > curX &&
                            curX <= HORIZONTAL_TRACK_ANALYSIS_WINDOW
                        ) {
                            val curY = getYFromPointSlope(curX, p1, newPoint)
                            intervalPoints.add(Coordinate(curX, curY))
                            newTrack = newTrack.copy(
                                sortAreaAboveCurve = newTrack.sortAreaAboveCurve + curY.absoluteValue
                            )
                            curX += INTERVAL_IN_FT
                        }
                        // Updated even when no boundary was passed, so the next interpolation
                        // starts from the latest point.
                        p1 = newPoint
                    }

                    if (previousRow != null && startRow != null) {
                        // Both totals sum changes between consecutive rows, with vertical changes
                        // taken as absolute values, so they are path lengths rather than offsets
                        // from the start.
                        traversedDistance += previousRow.getDistX(row)
                        traversedHeight += previousRow.getDistY(row).absoluteValue
                        // Records the distance at which the path has first covered at least as
                        // much ground horizontally as vertically, with at least 50 of distance; 60
                        // horizontal against 55 vertical sets 60.
                        if (traversedDistance >= traversedHeight.absoluteValue &&
                            traversedDistance >= 50.0 &&
                            fortyFiveDegreeLineCrossOver == 0.0) {
                            fortyFiveDegreeLineCrossOver = traversedDistance
                        }
                    }

                    if (startRow != null && previousRow != null) {
                        // elapsedTime is the running sum of the time gaps between rows since the
                        // start, and speeds are converted to km/h.
                        val time = getChangeInTime(previousRow, row)
                        val newVSpeedKph = row.velD.mpsToKph()
                        var newAcceleration: Double? = null
                        val newHSpeedKph = findHypotenuse(abs(row.velN), abs(row.velE)).mpsToKph()
                        elapsedTime += time
                        velocityBuffer.add(TimeVelocityPoint(elapsedTime, newHSpeedKph))
                        if (velocityBuffer.isFull()) {
                            // getSlope over the buffered points gives the change in horizontal
                            // km/h against elapsed time across the last 20 rows.
                            newAcceleration = getSlope(velocityBuffer.getLastElements())
                        }

                        // Handle skydive detection
                        if (newVSpeedKph < 5 && newHSpeedKph > 30 && i - startIndex < 50) {
                            isSkydive = true
                        }

                        // Handle HSpeed Statistics
                        if (newHSpeedKph > newTrack.peakHorizontalSpeed) {
                            // The peak is stored rounded to a whole km/h, and later rows are
                            // compared against that rounded value.
                            newTrack = newTrack.copy(
                                peakHorizontalSpeed = Math.rint(newHSpeedKph)
                            )
                        }
                        if (newHSpeedKph > 90) {
                            hasSpeedSurpassed90 = true
                        }

                        // Handle horizontal acceleration stats
                        val isHAccIncreasing = (newAcceleration ?: 0.0) > lastAcceleration
                        val isHAccDecreasing = !isHAccIncreasing
                        // An acceleration peak (increasing on the previous row, not now), after 90
                        // km/h has been passed and before full deployment, is a candidate opening
                        // deceleration. The minimum over all candidates is kept.
                        if (wasHAccIncreasing &&
                            isHAccDecreasing &&
                            !hasCanopyFullyDeployed &&
                            hasSpeedSurpassed90
                        ) {
                            minOpeningDeceleration = min(
                                newAcceleration!!,
                                minOpeningDeceleration
                            )
                        }
                        if (!hasCanopyFullyDeployed) {
                            // Full deployment is horizontal speed under 40 km/h after it has
                            // exceeded 90. Nothing in the loop sets it back to false, so the
                            // deployment time, elevation and position come from the first such
                            // row.
                            hasCanopyFullyDeployed = newHSpeedKph < 40 && hasSpeedSurpassed90
                            if (hasCanopyFullyDeployed) {
                                timeElapsedAtDeployment = elapsedTime
                                deploymentElevation = row.hmsl.roundToInt()
                                deploymentLatitude = row.lat
                                deploymentLongitude = row.lon
                            }
                        }

                        if (hasCanopyFullyDeployed && newHSpeedKph < 30) {
                            // The first hmsl after deployment with horizontal speed under 30 km/h;
                            // 0.0 means not yet set.
                            if (elevationAtMinHSpeed == 0.0) {
                                elevationAtMinHSpeed = row.hmsl
                            }
                        }

                        if (hasCanopyFullyDeployed && newVSpeedKph <= 17) {
                            // 500 acts as the "not yet set" marker. If no row reaches 17 km/h
                            // vertical speed once that elevation is set, 500 is what gets reported.
                            if (openingLoss == 500.0 && elevationAtMinHSpeed != 0.0) {
                                // For example, elevationAtMinHSpeed 1200 and a row at 1150 give an
                                // openingLoss of 50.
                                openingLoss = elevationAtMinHSpeed - row.hmsl
                            }
                        }

                        wasHAccIncreasing = isHAccIncreasing

                        // Captures the horizontal speed of the first row processed after a start,
                        // or after any row whose speed was exactly 0.
                        if (lastSpeedKph == 0.0) {
                            firstObservedHSpeedKph = newHSpeedKph
                        }
                        lastSpeedKph = newHSpeedKph
                        if (newAcceleration != null) lastAcceleration = newAcceleration
                    }

                    if (startRow != null) {
                        val verticalSpeed = row.velD.mpsToKph()
                        // Combines the latest horizontal speed with this row's vertical speed.
                        // Each row in the 64–96 km/h band moves deploymentPointer and
                        // savedTraversedDistance forward, so they end at the last such row before
                        // the loop stops.
                        val totalSpeed = sqrt(
                            lastSpeedKph * lastSpeedKph +
                                    verticalSpeed * verticalSpeed
                        )
                        if (totalSpeed > 64 && totalSpeed < 96) {
                            deploymentPointer = i
                            savedTraversedDistance = traversedDistance
                        }
                    }

                    // Handle gliding
                    val adjustedTraversedDistance = traversedDistance - xGlideOffset
                    val adjustedTraversedHeight = traversedHeight - yGlideOffset
                    // traversedDistance stays 0 until a start is found, so this check passes only
                    // after one.
                    if (adjustedTraversedDistance > 0f && yGlideOffset == 0.0) {
                        yGlideOffset = traversedHeight
                    }
                    if (adjustedTraversedDistance > 0f &&
                        adjustedTraversedHeight > 0f &&
                        !hasCanopyFullyDeployed
                    ) {
                        val newGlide = (adjustedTraversedDistance) /
                                (adjustedTraversedHeight)
                        newTrack = newTrack.copy(
                            glideHeuristic = newGlide,
                        )
                    }

                    if (startRow != null && previousRow != null) {
                        // A row higher than the previous one begins a flare, and flareStart is the
                        // last row before the climb. Any row that does not climb ends the flare.
                        val isPreviousRowSmaller = row.hmsl > previousRow.hmsl
                        if (isPreviousRowSmaller && flareStart == null) {
                            flareStart = previousRow
                            // This runs at the start of every rising run, so a later flare with
                            // good accuracy sets the flag back to true. The value left after the
                            // loop therefore reflects only the last rising run.
                            newTrack = newTrack.copy(
                                isFlareGPSLocked = true
                            )
                        }
                        if (flareStart != null && !isPreviousRowSmaller) {
                            flareStart = null
                        }
                        if (flareStart != null) {
                            // Poor accuracy during any flare clears isFlareGPSLocked for the whole track,
                            // and nothing later sets it back to true.
                            if (row.hAcc.toFloat() > FLARE_HORIZONTAL_ACCURACY_THRESH ||
                                row.vAcc.toFloat() > FLARE_VERTICAL_ACCURACY_THRESH) {
                                newTrack = newTrack.copy(
                                    isFlareGPSLocked = false
                                )
                            }
                            // Climb since the flare began; the largest across all flares is kept,
                            // rounded to whole units. For example, flareStart 100.0 and a row at
                            // 102.6 give 2.6, which is stored as 3.0.
                            val flareHeight = row.hmsl - flareStart.hmsl
                            if (flareHeight > newTrack.flareHeight) {
                                newTrack = newTrack.copy(
                                    flareHeight = Math.rint(flareHeight)
                                )
                            }
                        }
                    }
                    // Runs for every parsed row, including those before a start. The start copy
                    // sets hasConsistentGPSLock back to true but does not clear lostLockPointers.
                    if (row.hAcc.toFloat() > HORIZONTAL_ACCURACY_THRESHOLD ||
                        row.vAcc.toFloat() > VERTICAL_ACCURACY_THRESHOLD
                    ) {
                        newTrack = newTrack.copy(
                            hasConsistentGPSLock = false
                        )
                        lostLockPointers += i
                    }

                    // Land
                    if (startRow != null &&
                        hasSpeedSurpassed90 &&
                        row.velD <= 1 &&
                        findHypotenuse(abs(row.velN), abs(row.velE)) <= 1) {
                        // Landing is the first row after 90 km/h was exceeded with vertical and
                        // horizontal speeds both at most 1, and elevationChange is the drop from
                        // the start row. If no row lands, these fields keep their earlier values.
                        elevationChange = (startRow.hmsl - row.hmsl).roundToInt()
                        newTrack = newTrack.copy(
                            elevationGainedAfterDeployment = deploymentElevation - row.hmsl.roundToInt(),
                            timeDiffFromDeployment = round(elapsedTime - timeElapsedAtDeployment, 1)
                        )
                        landingIndex = i
                        hasLanded = true
                        // The loop breaks here while hasConsistentGPSLock is still false if lock was lost
                        // at or before the deployment pointer, so a lock loss before deployment
                        // keeps the track marked that way.
                        if (lostLockPointers.isNotEmpty() && deploymentPointer >= lostLockPointers[0]) {
                            break
                        }
                        // Reached when no lock was lost, or when the first loss came after the
                        // last deployment-band row. For example, a first loss at index 120 with
                        // deploymentPointer 100 still sets the flag to true.
                        newTrack = newTrack.copy(
                            hasConsistentGPSLock = true
                        )
                        break
                    }
                    previousRow = row
                }
                // Counts every input line, so startIndex, deploymentPointer and lostLockPointers
                // are line indices.
                i += 1
            }
        }


        // Thrown after use has closed the source, when no row ever met the start conditions.
        if (startRow == null) {
            throw NoFlightFoundInFileException()
        }

        // Analyze HSpeed
        val peakHSpeed = round(newTrack.peakHorizontalSpeed, 2)
        // A first observed horizontal speed above 30 km/h also marks a skydive.
        if (firstObservedHSpeedKph > 30) {
            isSkydive = true
        }

        // peakHSpeed keeps km/h rounded to 2 decimals, while peakHorizontalSpeed is converted with
        // toMph. isSliderOff holds for a peak under 80 km/h on a jump that is not a skydive.
        // heightMSL passes through toFt, while hmsl is startHeight rounded to an Int.
        newTrack = newTrack.copy(
            flareHeight = round(newTrack.flareHeight, 2),
            peakHSpeed = peakHSpeed,
            distanceTraversed = round(savedTraversedDistance, 2),
            fortyFiveLineCrossOver = fortyFiveDegreeLineCrossOver,
            sortAreaAboveCurve = round(newTrack.sortAreaAboveCurve, 2),
            glideHeuristic = round(newTrack.glideHeuristic, 2),
            heightMSL = newTrack.heightMSL.toFt(),
            hmsl = startHeight.roundToInt(),
            peakHorizontalSpeed = round(newTrack.peakHorizontalSpeed.toMph(), 2),
            isSkydive = isSkydive,
            isSliderOff = peakHSpeed < 80 && !isSkydive,
            openingDeceleration = round(minOpeningDeceleration, 1),
            openingLoss = round(openingLoss, 1),
            pushDirection = pushDirection,
            elevationChange = elevationChange,
            deploymentLatitude = deploymentLatitude,
            deploymentLongitude = deploymentLongitude
        )

        return PureResult(newTrack, exitPosition, newCSVFile)
    }

/**
 * Initial great-circle bearing from the first point to the second, in whole degrees clockwise from
 * north.
 */
private fun calculateBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Int {
    val lat1Rad = lat1 * PI / 180
    val lat2Rad = lat2 * PI / 180
    val deltaLon = (lon2 - lon1) * PI / 180

    // x is the eastward component and y the northward component of the forward azimuth. At the
    // equator with the second point to the east, y is 0 and x is positive, giving 90.
    val x = sin(deltaLon) * cos(lat2Rad)
    val y = cos(lat1Rad) * sin(lat2Rad) - sin(lat1Rad) * cos(lat2Rad) * cos(deltaLon)

    // atan2 returns a value in -180..180 degrees once converted; adding 360 and taking % 360 maps
    // it into 0..360, so -90 becomes 270.
    val bearing = atan2(x, y)

    // Convert bearing to degrees
    val bearingDegrees = (bearing * 180 / PI + 360) % 360

    // Rounding can turn a value just below 360 into 360.
    return bearingDegrees.roundToInt()
}
