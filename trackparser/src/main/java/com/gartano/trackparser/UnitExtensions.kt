/*
 * Extension functions convert lengths between feet and metres, speeds among mph, km/h, m/s and
 * ft/s, an area by 10.764 and radians to degrees, and format a Double with thousands separators.
 */
package com.gartano.trackparser

import kotlin.math.roundToInt

const val PI = 3.14159265359

fun Int.toFt(): Int {
    // This truncates toward zero, so 10 gives 32.8084 and then 32.
    return (this * 3.28084).toInt()
}

fun Int.toM(): Int {
    // This rounds rather than truncates, so 10 gives 3.048 and then 3.
    return (this.toDouble().toM()).roundToInt()
}

fun Double.toM(): Double {
    return this.div(3.28084)
}

fun Float.toMinutes(): Int {
    return (this * 60).toInt()
}

fun Double.addCommas(): String {
    val numberParts = this.toString().split(".")

    val isDecimal = numberParts.size > 1

    val wholeNumber = numberParts.first().removePrefix("-")
    val numberOfCommas = ((wholeNumber.length / 2) - 1).coerceAtLeast(0)
    val numberOfCharactersInNewString = numberOfCommas + wholeNumber.length

    var newString = StringBuilder()
    var counter = 0
    var index = wholeNumber.length - 1

    // Fills slots from the rightmost digit, adding a comma after every third digit, and skips a
    // slot once the digits run out.
    for (i in (numberOfCharactersInNewString - 1) downTo 0) {

        if (counter == 3 && i != 0) {
            newString.append(",")
            counter = 0
        } else {
            if (index > -1) {
                newString.append(wholeNumber[index--])
                counter++
            }
        }
    }
    newString = newString.reverse()
    // The sign was stripped before grouping and is put back in front, so -12345.6 gives -12,345.6.
    if (numberParts.first().startsWith("-")) newString.insert(0, "-")
    return if (isDecimal) {
        "$newString.${numberParts.last()}"
    } else {
        "$newString.0"
    }
}

fun Double.toFt(): Double {
    return this * 3.28084
}

fun Double.toKph(): Double {
    return this * 1.609344
}

fun Double.mpsToKph(): Double {
    return this * 3.6
}

fun Double.kphToMps(): Double {
    return this / 3.6
}

fun Double.ftpsToMph(): Double {
    return this / 1.467
}

fun Double.toMph(): Double {
    return this / 1.609344
}

fun Double.mphToFtps(): Double {
    return this * 1.467
}

fun Double.toMSquare(): Double {
    return this / 10.764
}

fun Double.radToDegree(): Double {
    return this * (180 / PI)
}
