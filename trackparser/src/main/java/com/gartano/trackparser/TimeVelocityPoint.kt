/*
 * Holds one sample pairing a time value with a velocity value.
 */
package com.gartano.trackparser

data class TimeVelocityPoint(val time: Double, val velocity: Double)
