/*
 * Keeps the app's state as files in its private files directory: JSON settings with an in-memory
 * cache, the done ledger, recent jobs, the licence, an instance id and a stop flag. settings and
 * edit share the cache under the object's lock, and callers only ever receive copies. client and
 * processor build the network client and the job processor from the current settings, device key
 * and instance id.
 */
package nz.melredex.onlineorder

import android.content.Context

import java.io.File
import java.util.Date

import nz.melredex.onlineorder.core.AppSettings
import nz.melredex.onlineorder.core.AtomicFiles
import nz.melredex.onlineorder.core.BridgeClient
import nz.melredex.onlineorder.core.DoneLedger
import nz.melredex.onlineorder.core.HttpTransport
import nz.melredex.onlineorder.core.InstanceId
import nz.melredex.onlineorder.core.JobEvents
import nz.melredex.onlineorder.core.JobProcessor
import nz.melredex.onlineorder.core.LicenceStore
import nz.melredex.onlineorder.core.RecentJobs
import nz.melredex.onlineorder.core.ShopAddress
import nz.melredex.onlineorder.core.UrlConnectionTransport

/**
 * File-backed persistence in the app's private storage. The device key
 * is kept in [SecretStore].
 */
class Store(private val ctx: Context) {

    private val dir: File = ctx.filesDir
    private val settingsFile = File(dir, "settings.json")
    private var cached: AppSettings? = null

    val ledger = DoneLedger(File(dir, "done.json"))
    val recent = RecentJobs(File(dir, "recent.json"))
    val licence = LicenceStore(File(dir, "licence.json"))
    val secrets = SecretStore(ctx)
    /**
     * Loaded or created on first read, then reused for the life of this Store.
     */
    val instance: String by lazy { InstanceId.loadOrCreate(File(dir, "instance.id")) }
    private val stoppedFile = File(dir, "stopped.flag")

    /**
     * Reads the file only when nothing is cached, then hands out a copy so a caller's changes
     * never reach the cache.
     */
    @Synchronized
    fun settings(): AppSettings = (cached ?: AppSettings.load(settingsFile)).also { cached = it }.copy()

    @Synchronized
    fun edit(change: (AppSettings) -> Unit) {
        // change works on a copy, and the cache is replaced only after the write returns, so a
        // failing write leaves the previous settings in memory.
        val s = (cached ?: AppSettings.load(settingsFile).also { cached = it }).copy().also(change)
        AtomicFiles.write(settingsFile, s.toJson())
        cached = s
    }

    /** Paired = a registered shop URL + a valid device key. */
    val paired: Boolean
        get() = settings().shopUrl.isNotBlank() && ShopAddress.validKey(secrets.deviceKey())

    /**
     * The flag is simply whether the file exists; its content is only the time it was set, and
     * write or delete errors are ignored.
     */
    var stopped: Boolean
        get() = stoppedFile.exists()
        set(v) {
            try {
                if (v) stoppedFile.writeText(Date().toString()) else stoppedFile.delete()
            } catch (e: Exception) {
                // Best effort; the flag is advisory.
            }
        }

    /** A client bound to the current pairing. */
    fun client(http: HttpTransport = UrlConnectionTransport()): BridgeClient =
        client(settings().shopUrl, secrets.deviceKey(), http)

    fun client(shopUrl: String, key: String, http: HttpTransport): BridgeClient =
        BridgeClient(shopUrl, key, OnlineOrderApp.VERSION, http, instance = instance)

    /** A job processor wired to the live settings + ledger + slip output + licence state + events. */
    fun processor(events: JobEvents = AppEvents(ctx)): JobProcessor = JobProcessor(
        ::settings,
        ledger,
        AndroidSlipOutput(ctx),
        { licence.state() },
        events = events,
    )
}
