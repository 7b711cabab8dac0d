/*
 * Checks a remote JSON listing for a newer Android build and surfaces it as a notification and an
 * in-app dialog. maybeCheck throttles itself with a timestamp in SharedPreferences, fetches and
 * validates the listing on a worker thread, then sets the shared available field and notifies once
 * per version. checkNow forces a check and reports the outcome with toasts or the dialog. offer
 * only shows what an earlier check stored in available, and asks at most once per version while
 * the process lives.
 */
package nz.melredex.onlineorder

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat

import java.net.HttpURLConnection
import java.net.URL

import nz.melredex.onlineorder.core.Json
import nz.melredex.onlineorder.core.ShopAddress

/**
 * Tells an owner there is a new version, without them thinking about it.
 *
 * This asks the platform once in a while when the app is open or running in
 * the background, and if a newer version exists, raises a notification and
 * offers it on screen. Nothing is ever installed silently: the owner downloads
 * the file and installs it.
 *
 * Android has its own fields on the platform (/support/apps.json,
 * melredex-android).
 */
object Updates {
    /** This build's version. */
    private const val current = BuildConfig.VERSION_NAME
    /**
     * Key of this app's entry inside the listing's "apps" object.
     */
    private const val APP = "melredex-android"
    /**
     * Preferences file holding the "last" check time and the last "notified" version.
     */
    private const val PREFS = "updates"

    /** Check at most this often, however many times the app is opened. */
    private const val EVERY_MS = 6 * 60 * 60_000L

    /** A version the main screen should offer, or null. */
    @Volatile
    var available: Available? = null
        private set

    /** Keeps the in-app prompt from building up over repeated checks. */
    private var askedFor: String = ""

    class Available(val version: String, val url: String)

    /**
     * "1.0.26" against "1.0.27". Compared by number, never as text, or 1.0.9
     * would read as newer than 1.0.26.
     */
    private fun versionParts(s: String): List<Int> =
        s.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }

    /**
     * Compares numeric parts left to right, treating missing or non-numeric parts as 0. For
     * "1.0.27" against "1.0.26", the parts are [1,0,27] and [1,0,26], and 27 > 26 gives true.
     * "1.0" against "1.0.0" finds no difference and gives false, and "1.0.33-beta" compares as
     * 1.0.33.
     */
    fun newer(remote: String, local: String): Boolean {
        val r = versionParts(remote)
        val c = versionParts(local)
        for (i in 0 until maxOf(r.size, c.size)) {
            val a = r.getOrElse(i) { 0 }
            val b = c.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false
    }

    /**
     * Asks the platform for the newest Android version, then records the
     * answer on a worker thread. [done], if given, hears on the main thread
     * whether the platform gave a usable answer.
     *
     * Coming back to the front stays quiet until six hours have passed since
     * the last check. Opening the app checks unless the last check was within
     * five minutes. [force] always checks.
     */
    fun maybeCheck(
        ctx: Context,
        force: Boolean = false,
        opened: Boolean = false,
        done: ((Boolean) -> Unit)? = null,
    ) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val gap = if (opened) 5 * 60_000L else EVERY_MS
        // The time is stored before the request, so a failed check still holds off the next one
        // for the whole gap. For example, an app opened three minutes after a check returns here.
        // When it returns here, done is not called.
        if (!force && now - prefs.getLong("last", 0) < gap) return
        val main = Handler(Looper.getMainLooper())
        prefs.edit().putLong("last", now).apply()
        // The application context, since the activity may be gone by the time
        // the answer comes back.
        val app = ctx.applicationContext
        Thread {
            // Set once the platform named a usable download, newer or not.
            var ok = false
            try {
                val platform = ShopAddress
                    .normalize(OnlineOrderApp.instance.store.settings().shopUrl)
                    ?.let { Regex("^https?://([^/]+)").find(it)?.groupValues?.get(1) }
                    ?.let { host -> "https://$host" }
                    ?: "https://platform.example"
                val c = (URL("$platform/support/apps.json")
                    .openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 15000
                    // A redirect is not followed; its 3xx code falls outside 200..299 and ends the
                    // check.
                    instanceFollowRedirects = false
                    setRequestProperty("Accept", "application/json")
                }
                // Every early return@Thread still runs the finally block, so done hears false.
                if (c.responseCode !in 200..299) return@Thread
                val body = c.inputStream.bufferedReader().use { it.readText() }
                @Suppress("UNCHECKED_CAST")
                val apps = (Json.parseObject(body)["apps"]
                    as? Map<String, Any?>) ?: return@Thread
                @Suppress("UNCHECKED_CAST")
                val entry = apps[APP] as? Map<String, Any?> ?: return@Thread
                // Any non-null value is taken in its string form.
                val version = entry["version"]?.toString() ?: return@Thread
                val url = entry["url"]?.toString() ?: return@Thread
                // Only https download links count as a usable answer; anything else leaves ok
                // false.
                if (!url.startsWith("https://")) return@Thread
                ok = true
                // A usable answer that is not newer clears an earlier offer, so the prompt goes
                // away once the new build is installed.
                if (!newer(version, current)) { available = null; return@Thread }
                available = Available(version, url)
                // The stored version survives restarts, so each version raises the system
                // notification only once, while the in-app offer is tracked separately.
                if (prefs.getString("notified", "") != version) {
                    prefs.edit().putString("notified", version).apply()
                    notify(app, version, url)
                }
                // So the notice appears without the cashier having to
                // navigate anywhere to learn of it.
                UiBus.jobsChanged()
            } catch (e: Exception) {
                AppLog.write("Update check: ${e.message}")
            } finally {
                // Runs on every path, including exceptions, so a caller always hears back once a
                // check has started.
                if (done != null) main.post { done(ok) }
            }
        }.start()
    }

    private fun notify(ctx: Context, version: String, url: String) {
        try {
            val open = PendingIntent.getActivity(
                ctx, 7, Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Posted under a fixed id, so a later version's notice replaces an earlier one instead
            // of stacking.
            val n = NotificationCompat.Builder(ctx, Notifications.ORDERS)
                .setSmallIcon(R.drawable.ic_stat_print)
                .setContentTitle("Online Order $version is available")
                .setContentText("Tap to download it, then press Install.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager).notify(900, n)
        } catch (e: Exception) { AppLog.write("Update notification: ${e.message}") }
    }

    /**
     * "Check for updates". Asks the platform now, and tells the person either
     * way.
     */
    fun checkNow(activity: Activity) {
        Toast.makeText(activity, "Checking for a new version...",
            Toast.LENGTH_SHORT).show()
        // The answer can arrive after the activity has closed, hence the isFinishing check.
        maybeCheck(activity, force = true) { ok ->
            if (activity.isFinishing) return@maybeCheck
            // Clearing askedFor lets an explicit check show the dialog again even if this version
            // was already offered.
            if (available != null) { askedFor = ""; offer(activity) }
            else Toast.makeText(
                activity,
                if (ok) "This is the newest version ($current)."
                else "Could not check for updates. Is the internet on?",
                Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Offers an update already known about, without going to the platform.
     * Asks once per version.
     */
    fun offer(activity: Activity) {
        val a = available ?: return
        // askedFor lives only in memory, so after a restart the same version is offered once more.
        if (askedFor == a.version || activity.isFinishing) return
        askedFor = a.version
        AlertDialog.Builder(activity)
            .setTitle("New version ${a.version}")
            .setMessage("Online Order ${a.version} is available (this tablet has $current). " +
                "Download it, then press Install. Your settings and printers stay.")
            .setPositiveButton("Update") { _, _ ->
                try {
                    // If no app can open the link, startActivity throws and the failure is only
                    // logged.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(a.url)))
                } catch (e: Exception) { AppLog.write("Update open: ${e.message}") }
            }
            .setNegativeButton("Later", null)
            .show()
    }

}
