/*
 * Keeps the latest connection status and wakes registered UI listeners on the main thread. post()
 * and jobsChanged() each queue one pass over every listener, and the listeners take no arguments
 * and read status themselves.
 */
package nz.melredex.onlineorder

import android.os.Handler
import android.os.Looper

import java.util.concurrent.CopyOnWriteArrayList

/** In-process broadcast to UI listeners over a main-thread handler. */
object UiBus {
    data class Status(val connected: Boolean, val text: String, val lastPoll: Long)

    /** Written and read from different threads; volatile so readers see the latest status. */
    @Volatile var status = Status(false, "Starting…", 0L); private set
    private val main = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write, so add or remove during a pass does not disturb the iteration.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun post(s: Status) { status = s; main.post { listeners.forEach { it() } } }
    fun jobsChanged() { main.post { listeners.forEach { it() } } }
    fun add(l: () -> Unit) { listeners.add(l) }
    fun remove(l: () -> Unit) { listeners.remove(l) }
}
