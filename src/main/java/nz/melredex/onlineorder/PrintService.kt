/*
 * The foreground service that keeps the bridge going: a worker thread long-polls the shop for
 * print jobs while the app is paired and not stopped, hands each job to the JobProcessor, posts
 * the connection state to UiBus after every poll, fetches the licence now and then, and holds a
 * wake lock while the device charges when keepAwakeCharging is on. The POLL action wakes the
 * worker so it polls again at once with the settings as they are now.
 */
package nz.melredex.onlineorder

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import nz.melredex.onlineorder.core.BridgeClient
import nz.melredex.onlineorder.core.DeviceInUseException
import nz.melredex.onlineorder.core.NotPairedException

class PrintService : Service() {
    private val lock = Object()
    @Volatile private var running = false
    private var worker: Thread? = null
    private var wake: PowerManager.WakeLock? = null
    private var lastLicence = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val note = NotificationCompat.Builder(this, Notifications.SERVICE)
            .setSmallIcon(R.drawable.ic_stat_print)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(UiBus.status.text)
            .setOngoing(true)
            .build()
        startForeground(1, note)
        if (!running) {
            running = true
            worker = Thread(::loop, "OnlineOrder-poll").apply { start() }
        }
        if (intent?.action == POLL) synchronized(lock) { lock.notifyAll() }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        synchronized(lock) { lock.notifyAll() }
        worker?.interrupt()
        keepAwake(false)
        super.onDestroy()
    }

    private fun loop() {
        val store = OnlineOrderApp.instance.store
        while (running) {
            keepAwake(store.settings().keepAwakeCharging && charging())
            if (store.stopped || !store.paired) {
                UiBus.post(UiBus.Status(false, if (store.stopped) "Stopped." else "Not paired with a shop.", 0L))
                pause(0L)
                continue
            }
            try {
                val client = store.client()
                val now = System.currentTimeMillis()
                if (now - lastLicence > LICENCE_EVERY_MS) {
                    lastLicence = now
                    try { store.licence.accept(client.licence()) } catch (e: Exception) { AppLog.write("Licence: ${e.message}") }
                }
                val names = store.settings().stations.map { it.name }
                val job = client.next(names, BridgeClient.WAIT)
                UiBus.post(UiBus.Status(true, "Connected", System.currentTimeMillis()))
                if (job.isNotEmpty()) store.processor().handle(client, job)
            } catch (e: Exception) {
                val text = when (e) {
                    is NotPairedException, is DeviceInUseException -> e.message ?: e.toString()
                    else -> "Can't reach the shop: ${e.message ?: e}"
                }
                UiBus.post(UiBus.Status(false, text, System.currentTimeMillis()))
                if (running) pause(RETRY_MS)
            }
        }
    }

    /** Waits for a POLL (or the given time, 0 = until one comes). */
    private fun pause(ms: Long) {
        try { synchronized(lock) { lock.wait(ms) } } catch (e: InterruptedException) { }
    }

    private fun charging(): Boolean {
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return false
        return battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
    }

    @Synchronized
    private fun keepAwake(on: Boolean) {
        val held = wake
        if (on && held == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OnlineOrder:charging").apply { acquire() }
        } else if (!on && held != null) {
            if (held.isHeld) held.release()
            wake = null
        }
    }

    companion object {
        const val POLL = "nz.melredex.onlineorder.POLL"
        private const val RETRY_MS = 10_000L
        private const val LICENCE_EVERY_MS = 6 * 3_600_000L

        fun start(ctx: Context, action: String? = null) {
            ContextCompat.startForegroundService(
                ctx, Intent(ctx, PrintService::class.java).setAction(action),
            )
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, PrintService::class.java))
        }
    }
}
