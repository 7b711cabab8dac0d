/*
 * Raises the new-order alert, made of a ringtone and a notification. newOrder posts the sound work
 * onto the main looper and then posts a notification whose id cycles. The sound work runs entirely
 * on the main handler. sound replaces any current ringtone and sets the repeat count and deadline.
 * playNext and waitEnd then chain delayed callbacks that poll until each play ends, pause, and
 * play again. That chain reads the shared ringtone, left and stopAt, and stop ends it by zeroing
 * left and dropping every pending callback.
 */
package nz.melredex.onlineorder

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat

/**
 * The new-order alert: a sound plus a notification. Returns once the alert has started;
 * it does not block.
 */
object Alerts {

    /**
     * Every sound callback is posted to this main-looper handler, so clearing its queue in stop()
     * cancels any pending poll or replay.
     */
    private val main = Handler(Looper.getMainLooper())
    private var ringtone: Ringtone? = null

    /**
     * Holds the plays still to come: a positive value counts down, -1 repeats until stopAt, and 0
     * ends the chain.
     */
    @Volatile private var left = 0
    private var id = 100

    // How long a single note may sit on screen and how long the sound may loop on its own.
    private const val NOTE_TIMEOUT_MS = 10 * 60 * 1000L
    private const val NOTE_CAP = 20
    /**
     * Wall-clock deadline in milliseconds, checked before each play.
     */
    @Volatile private var stopAt = 0L

    /** Stop any alert that is sounding. Safe to call when nothing is. */
    fun stop() {
        left = 0
        main.removeCallbacksAndMessages(null)
        try { ringtone?.stop() } catch (_: Exception) {}
    }

    /** Play the notification sound, and optionally keep it playing. */
    private fun sound(ctx: Context, repeat: Int, loud: Boolean) {
        main.post {
            // Runs on the main thread, so an earlier chain is cut off before the ringtone field is
            // replaced.
            stop()
            try {
                ringtone = RingtoneManager
                    .getRingtone(ctx.applicationContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    ?.apply {
                        audioAttributes = AudioAttributes.Builder()
                            .setUsage(if (loud) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .build()
                    }
            } catch (e: Exception) {
                AppLog.write("Sound: ${e.message}")
                // With no ringtone no chain starts, since stop() has already left the count at 0.
                return@post
            }
            // Repeat N times (up to 10), bounded by a time cap so it can never run forever.
            left = if (repeat <= 0) -1 else repeat.coerceAtMost(10)
            stopAt = System.currentTimeMillis() + NOTE_TIMEOUT_MS
            playNext()
        }
    }

    private fun playNext() {
        val r = ringtone ?: return
        if (left == 0 || System.currentTimeMillis() > stopAt) return   // finished, or timed out
        try { r.play() } catch (e: Exception) { AppLog.write("Sound: ${e.message}"); return }
        if (left > 0) left--
        // Wait until this playing finishes, then pause briefly before the next one.
        waitEnd(r)
    }

    private fun waitEnd(r: Ringtone) {
        // Polls isPlaying every 300 ms. Once it is false, waits another 600 ms, then playNext
        // rechecks the count and the deadline.
        main.postDelayed({ if (r.isPlaying) waitEnd(r) else main.postDelayed({ playNext() }, 600) }, 300)
    }

    // Each new order gets its own id, cycling within a small range. The text is fixed.
    fun newOrder(ctx: Context, repeat: Int = 1, loud: Boolean = false) {
        // sound only posts its work, so the notification is built here before the ringtone starts.
        sound(ctx, repeat, loud)
        try {
            val open = PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val n = NotificationCompat.Builder(ctx, Notifications.ORDERS)
                .setSmallIcon(R.drawable.ic_stat_print)
                .setContentTitle("New order")
                .setContentText("A new online order was printed.")
                .setContentIntent(open)
                .setAutoCancel(true)
                // Dismiss the note itself after a while.
                .setTimeoutAfter(NOTE_TIMEOUT_MS)
                .build()
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id++, n)
            // Ids run from 100 to 120. After notifying with 120, id becomes 121, which exceeds the
            // cap and resets to 100, so a later note reuses an older note's id.
            if (id > 100 + NOTE_CAP) id = 100
        } catch (e: Exception) { AppLog.write("Notification: ${e.message}") }
    }
}
