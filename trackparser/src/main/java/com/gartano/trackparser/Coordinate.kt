package com.gartano.trackparser

/**
 * One point of the sampled track profile: x in whole feet from the exit, y the interpolated
 * height difference in feet.
 */
data class Coordinate(val x: Int, val y: Double)
