package nz.melredex.onlineorder.core

/** Thrown when the app is not paired. */
class NotPairedException(message: String) : Exception(message)
