package nz.melredex.onlineorder.core

/** Thrown when the configured printer cannot be reached. */
class PrinterUnreachableException(message: String) : Exception(message)
