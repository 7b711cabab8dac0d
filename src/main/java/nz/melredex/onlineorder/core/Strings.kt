package nz.melredex.onlineorder.core

/** Invariant lowercase (Locale.ROOT). */
fun String.lc(): String = this.lowercase()
