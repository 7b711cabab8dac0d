/*
 * Receives the core worker's callbacks and maps each one onto app state. Category names go into
 * the settings store, and a new order raises Alerts with the stored sound settings. Finished jobs
 * join the recent list and trigger a UI refresh, while log lines go to AppLog.
 */
package nz.melredex.onlineorder

import android.content.Context
import nz.melredex.onlineorder.core.JobEvents
import nz.melredex.onlineorder.core.JobLine

/** The Android wiring for [JobEvents]: how the worker reports progress and raises a
 *  notification on this handset. */
class AppEvents(private val ctx: Context) : JobEvents {
    private val store get() = OnlineOrderApp.instance.store

    override fun categoriesSeen(names: List<String>) {
        try {
            // Only write when something is genuinely new (case-insensitive).
            val known = store.settings().knownCategories
            // For example, known "Mains" and seen "mains" skips the write. An empty list also
            // returns, since all() is true on empty input.
            if (names.all { n -> known.any { it.equals(n, ignoreCase = true) } }) return
            store.edit { it.addCategories(names) }
        } catch (e: Exception) {
            AppLog.write("Categories: ${e.message}")
        }
    }

    override fun newOrder() {
        val s = store.settings()
        Alerts.newOrder(ctx, s.soundRepeat, s.soundLoud)
    }

    override fun jobDone(line: JobLine) {
        store.recent.add(line)
        UiBus.jobsChanged()
    }

    override fun log(text: String) {
        AppLog.write(text)
    }
}
