package com.gartano.trackparser

import kotlin.math.cos
import kotlin.math.sin
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant
import okio.Buffer

/** Rows of one leg of a made-up jump: speeds in m/s (vSpeed downward), accuracies in metres. */
data class Leg(val rows: Int, val hSpeed: Double, val vSpeed: Double, val hAcc: Double = 2.0)

/** Heading flown throughout the made-up jump, in degrees. */
const val HEADING = 60

val JUMP = listOf(
    Leg(10, 0.0, 0.0), // 0: standing at the exit
    Leg(75, 30.0, 20.0), // 1: freefall at 108 km/h horizontally
    Leg(5, 15.0, 15.0), // 2: opening
    Leg(10, 6.0, 9.0), // 3: canopy open, still surging down
    Leg(20, 8.0, 7.0), // 4: canopy picking up speed
    Leg(150, 8.0, 4.0), // 5: canopy flight
    Leg(3, 5.0, -1.0), // 6: flare, a short climb
    Leg(5, 0.0, 0.0), // 7: landed
)

/** A skydive that peaks at 54 km/h horizontally and never climbs after the exit. */
val SLOW_SKYDIVE = listOf(Leg(10, 0.0, 0.0), Leg(60, 15.0, 20.0))

/** The jump with an opening already down to 14.4 km/h of descent at 31 to 36 km/h horizontally. */
val SLOW_OPENING = JUMP.take(2) + listOf(Leg(20, 8.5, 4.0), Leg(10, 10.0, 4.0)) + JUMP.drop(3)

/** The rows of a jump sampled at 5 Hz, one list a leg. */
fun madeUpJump(legs: List<Leg> = JUMP): List<List<FlysightRow>> {
    val start = Instant.parse("2026-06-01T12:00:00Z")
    val heading = Math.toRadians(HEADING.toDouble())
    var lat = 52.0
    var lon = 5.0
    var hmsl = 1500.0
    // Counts rows across every leg, so time keeps rising by 200 ms between legs too.
    var i = 0
    return legs.map { leg ->
        List(leg.rows) {
            // Heading is clockwise from north, so north takes the cosine and east the sine; at 60
            // degrees east gets about 0.87 of hSpeed.
            val velN = leg.hSpeed * cos(heading)
            val velE = leg.hSpeed * sin(heading)
            // Each row moves 0.2 s on a sphere of radius 6371 km before it is recorded, so a leg's
            // first row is already one step on; longitude degrees are widened by 1/cos(lat).
            lat += Math.toDegrees(velN * 0.2 / 6371000.0)
            lon += Math.toDegrees(velE * 0.2 / (6371000.0 * cos(Math.toRadians(lat))))
            // vSpeed is downward, so a negative value climbs: the flare adds 0.2 m a row.
            hmsl -= leg.vSpeed * 0.2
            val time = (start + (200 * i++).milliseconds).toString()
            FlysightRow(time, lat, lon, hmsl, velN, velE, leg.vSpeed, leg.hAcc, 3.0)
        }
    }
}

fun List<FlysightRow>.toFlysight1(): Buffer = Buffer()
    .writeUtf8("time,lat,lon,hMSL,velN,velE,velD,hAcc,vAcc,sAcc,heading,cAcc,gpsFix,numSV\n")
    .writeUtf8(",(deg),(deg),(m),(m/s),(m/s),(m/s),(m),(m),(m/s),(deg),(deg),,\n")
    .apply {
        forEach {
            writeUtf8("${it.time},${it.lat},${it.lon},${it.hmsl},${it.velN},${it.velE},${it.velD},")
            writeUtf8("${it.hAcc},${it.vAcc},0.5,$HEADING.0,1.0,3,12\n")
        }
    }

fun List<FlysightRow>.toFlysight2(): Buffer = Buffer()
    .writeUtf8("\$FLYS,1\n\$VAR,FIRMWARE_VER,v2023.09.22\n")
    .writeUtf8("\$COL,GNSS,time,lat,lon,hMSL,velN,velE,velD,hAcc,vAcc,sAcc,numSV\n")
    .writeUtf8("\$UNIT,GNSS,,deg,deg,m,m/s,m/s,m/s,m,m,m/s,\n\$DATA\n")
    .apply {
        forEach {
            writeUtf8("\$GNSS,${it.time},${it.lat},${it.lon},${it.hmsl},${it.velN},${it.velE},")
            writeUtf8("${it.velD},${it.hAcc},${it.vAcc},0.5,12\n")
        }
    }

fun newTrack() = Track(
    _id = "1", timestamp = 0, localDate = "", localTimezone = "", userId = "", coords = arrayOf(0.0, 0.0),
    fileLocation = "", fileName = "TRACK.CSV", heightMSL = 0, suit = null, hash = ""
)
