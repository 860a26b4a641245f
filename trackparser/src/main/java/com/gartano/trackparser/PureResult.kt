/*
 * Holds pureParseTrack's output: the updated track, the exit latitude and longitude, and the
 * retained rows.
 */
package com.gartano.trackparser

data class PureResult(
    val trackEntity: Track,
    val exitPosition: Pair<Double, Double>,
    val newCsvFile: List<FlysightRow>
)
