/*
 * Runs a self-rescheduling check on the main looper from onResume until onPause. The check
 * finishes the screen when PinGate is shut and the store is paired, and every user interaction is
 * reported to PinGate.
 */
package nz.melredex.onlineorder

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

/**
 * Base for screens that close themselves while in front once the PIN gate is shut on a
 * paired device. The gate is checked on resume and every 15 seconds after; any user
 * interaction keeps the gate open.
 */
open class LockedActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private val check = object : Runnable {
        override fun run() {
            if (!PinGate.isOpen() && OnlineOrderApp.instance.store.paired) {
                // Returning without reposting ends the loop. Otherwise the check reruns every 15
                // seconds.
                finish()
                return
            }
            handler.postDelayed(this, 15_000)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs at once, so a screen that resumes while the gate is shut closes immediately.
        check.run()
    }

    override fun onPause() {
        // Stop watching; the gate itself is left as it is.
        handler.removeCallbacks(check)
        super.onPause()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Any interaction with this screen counts as activity for the gate.
        PinGate.touch()
    }
}
