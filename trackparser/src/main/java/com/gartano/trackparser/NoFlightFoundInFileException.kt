package com.gartano.trackparser

/**
 * Thrown when no row of a log met the exit conditions.
 */
class NoFlightFoundInFileException : Exception("No flight found in file")
