package com.gartano.trackparser.example

import com.gartano.trackparser.Track
import com.gartano.trackparser.pureParseTrack
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

private val json = Json { encodeDefaults = true; prettyPrint = true }

/**
 * Parses the FlySight log named by the first argument, then prints its Track as JSON, the exit
 * position and the number of rows from exit to landing.
 */
fun main(args: Array<String>) {
    val path = args[0].toPath()
    // Only fileLocation and fileName come from the path; pureParseTrack overwrites date, coords
    // and heightMSL once it finds an exit row.
    val track = Track(
        _id = "", timestamp = 0, localDate = "", localTimezone = "", userId = "", coords = arrayOf(0.0, 0.0),
        fileLocation = path.toString(), fileName = path.name, heightMSL = 0, suit = null, hash = ""
    )
    // Throws NoFlightFoundInFileException when no row meets the exit conditions.
    val result = pureParseTrack(track, FileSystem.SYSTEM.source(path).buffer())

    println(json.encodeToString(result.trackEntity))
    println("Exit position (lat, lon): ${result.exitPosition}")
    println("Rows from exit to landing: ${result.newCsvFile.size}")
}
