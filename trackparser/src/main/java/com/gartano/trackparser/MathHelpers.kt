package com.gartano.trackparser

import kotlin.math.pow
import kotlin.math.sqrt

fun findHypotenuse(a: Double, b: Double): Double {
    return sqrt(a * a + b * b)
}

/**
 * The y at x on the straight line through p1 and p2, each given as [x, y].
 */
fun getYFromPointSlope(x: Int, p1: Array<Int>, p2: Array<Int>): Double {
    // Callers only interpolate where p1[0] <= x < p2[0], so the denominator is positive.
    val slope = (p2[1] - p1[1]).toDouble() / (p2[0] - p1[0])
    return p1[1] + slope * (x - p1[0])
}

/**
 * Least-squares slope of velocity over time.
 */
fun getSlope(points: List<TimeVelocityPoint>): Double {
    val meanTime = points.sumOf { it.time } / points.size
    val meanVelocity = points.sumOf { it.velocity } / points.size
    val covariance = points.sumOf { (it.time - meanTime) * (it.velocity - meanVelocity) }
    val variance = points.sumOf { (it.time - meanTime).pow(2) }
    // If every time is equal the variance is 0, and the result is NaN or infinite.
    return covariance / variance
}

/**
 * Rounds to the given number of decimal places, e.g. 2.346 to 2.35 with 2.
 */
fun round(value: Double, decimals: Int): Double {
    val factor = 10.0.pow(decimals)
    // rint rounds halves to even, so round(0.125, 2) gives 0.12 and not 0.13.
    return Math.rint(value * factor) / factor
}
