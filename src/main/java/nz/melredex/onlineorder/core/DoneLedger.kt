/*
 * Remembers each handled job id with its status, message and time in a JSON file, so the job can
 * be recognised after a restart. The file is read once, lazily, into a map that later calls share,
 * and each remember rewrites the whole file through AtomicFiles. The public methods are
 * synchronized, so calls on one ledger never interleave.
 */
package nz.melredex.onlineorder.core

import java.io.File
import java.util.Date

/**
 * A record of the jobs this device has already handled and their outcome,
 * kept in [file] across restarts. At most [max] entries are kept, the oldest
 * dropped first.
 */
class DoneLedger(
    private val file: File,
    private val max: Int = 500,
    private val now: () -> Date = { Date() },
) {

    /** The outcome of a handled job and when it was recorded. */
    data class Entry(val status: String, val message: String, val at: String)

    // Null until the first call; after that this cached map is the only copy read, so changes made
    // to the file elsewhere are not picked up.
    private var done: LinkedHashMap<String, Entry>? = null

    private fun load(): LinkedHashMap<String, Entry> {
        done?.let { return it }
        val map = LinkedHashMap<String, Entry>()
        try {
            val text = AtomicFiles.read(file)
            if (text != null) {
                for ((id, raw) in Json.parseObject(text)) {
                    val list = raw as? List<*> ?: continue
                    val parts = list.map { P.text(it) }
                    if (parts.size >= 2) {
                        map[id] = Entry(parts[0], parts[1], if (parts.size > 2) parts[2] else "")
                    }
                }
            }
        } catch (_: Exception) {
            // An unreadable ledger is treated as empty.
        }
        done = map
        return map
    }

    /** The stored outcome, or null if this job is new. */
    @Synchronized
    operator fun get(id: String): Entry? = load()[id]

    @Synchronized
    fun size(): Int = load().size

    /** Record how a job was handled, keeping at most [max] entries. */
    @Synchronized
    fun remember(id: String, status: String, message: String) {
        val current = load()
        // Remembering an id again keeps its old place in the LinkedHashMap, which is why trimming
        // sorts by the stored time.
        current[id] = Entry(status, message, Iso.format(now()))

        // Trim to the most recent, by time rather than insertion order.
        if (current.size > max) {
            // Entries loaded without a time have at "", so they sort first and are dropped first.
            val drop = current.entries
                .sortedBy { it.value.at }
                .take(current.size - max)
                .map { it.key }
            for (id in drop) current.remove(id)
        }
        AtomicFiles.write(
            file,
            Json.write(current.mapValues { listOf(it.value.status, it.value.message, it.value.at) }),
        )
    }
}
