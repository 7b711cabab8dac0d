package nz.melredex.onlineorder.core

import java.io.File

/** Bounded job history, newest first, capped at [max] (default 100).
    Cached in memory after the first read. */
class RecentJobs(private val file: File, private val max: Int = 100) {
    private var list: ArrayList<JobLine>? = null

    private fun load(): ArrayList<JobLine> {
        list?.let { return it }
        val out = ArrayList<JobLine>()
        try {
            val s = AtomicFiles.read(file)
            if (s != null) {
                val arr = Json.parse(s) as? List<*>
                arr?.forEach { (it as? Map<String, Any?>)?.let { m -> out.add(JobLine.from(m)) } }
            }
        } catch (e: Exception) {}
        list = out
        return out
    }

    @Synchronized fun all(): List<JobLine> = ArrayList(load())

    @Synchronized fun add(line: JobLine) {
        val f = load()
        f.add(0, line)
        while (f.size > max) f.removeAt(f.size - 1)
        try { AtomicFiles.write(file, Json.write(f.map { it.toMap() })) } catch (e: Exception) {}
    }
}
