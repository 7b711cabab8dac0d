/*
 * Keeps one in-memory timestamp that the functions below set, extend, clear and test.
 */
package nz.melredex.onlineorder

import android.os.SystemClock

/**
 * Whether the PIN has been given recently. A correct entry opens the settings
 * for five minutes; [lock] closes them again at once.
 */
object PinGate {
    const val PIN = "0000"

    private const val OPEN_MS = 5 * 60 * 1000L

    private var lastUse = 0L

    /** The PIN was just entered. */
    fun unlock() {
        lastUse = SystemClock.elapsedRealtime()
    }

    /** Extends the open period while it has not lapsed yet. */
    fun touch() {
        if (isOpen()) lastUse = SystemClock.elapsedRealtime()
    }

    fun lock() {
        lastUse = 0L
    }

    /**
     * A timestamp of zero means locked; e.g. unlocking at 1,000,000 ms keeps it open until just
     * before 1,300,000 ms.
     */
    fun isOpen(): Boolean = lastUse != 0L && SystemClock.elapsedRealtime() - lastUse < OPEN_MS
}
