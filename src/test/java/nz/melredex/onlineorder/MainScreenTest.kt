/*
 * Robolectric tests of the main screen: what it shows when launched, reprinting a stored job, and
 * the PIN gate in front of settings. Every test works on the app's shared store, so each one first
 * puts in the recent jobs, stations or shop URL it depends on. Main-thread work runs only when the
 * test idles the main looper, so the tests idle it before reading views or timing out the settings
 * screen. The reprint test reads the bytes that reached a LoopbackPrinter to check what was
 * printed.
 */
package nz.melredex.onlineorder

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.time.Duration
import nz.melredex.onlineorder.core.JobLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * A getter, so the app instance is read again on every use.
     */
    private val store get() = OnlineOrderApp.instance.store
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun launcherOpensMainScreenWithUnpairedStateAndRecentJobs() {
        store.recent.add(JobLine("12:30", "#41", "Kitchen", true, "Printed on Kitchen"))
        val app = OnlineOrderApp.instance
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Runs the work posted to the main thread before the status text is read.
        looper.idle()
        val detail = activity.findViewById<TextView>(R.id.statusDetail).text.toString()
        // With no stations and no pairing, the detail must end in this exact text.
        assertTrue(detail, detail.endsWith("0 printers · not paired"))
        val list = activity.findViewById<ListView>(R.id.jobList)
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("#41", row.findViewById<TextView>(R.id.jobOrder).text.toString())
    }

    @Test
    fun reprintSendsTheStoredOrderToThePrintersAgain() {
        LoopbackPrinter().use { printer ->
            store.edit { it.stations = mutableListOf(printer.station) }
            val payload = mapOf("booking_number" to "A17", "table" to "5", "lines" to listOf(mapOf("name" to "Pad Thai", "quantity" to 1)))
            // The id, kind, purpose and payload are filled in here because a reprint sends the
            // stored payload again.
            store.recent.add(JobLine("12:30", "#A17", "New order", true, "Printed", "j1", "print", "auto", payload))
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val list = activity.findViewById<ListView>(R.id.jobList)
            list.adapter.getView(0, null, list).findViewById<android.view.View>(R.id.jobReprint).performClick()
            press(DialogInterface.BUTTON_POSITIVE)
            // text() waits up to 10 s for the slip before decoding it.
            assertTrue(printer.text().contains("Pad Thai"))
            // The toast is checked only after waiting up to 5 s for one to appear.
            waitUntil(5_000) { ShadowToast.getTextOfLatestToast() != null }
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Printed"))
        }
    }

    @Test
    fun pairedSettingsNeedThePinAndCloseWhenTheGateLapses() {
        // Gives the store a shop URL, for the paired case the test name describes.
        store.edit { it.shopUrl = "http://127.0.0.1:9/shop" }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains every activity the main screen started by itself, so the later
        // nextStartedActivity checks see only the settings launch.
        while (shadowOf(main).nextStartedActivity != null) Unit
        main.findViewById<android.view.View>(R.id.settingsButton).performClick()
        val dialog = latestDialog()
        val pin = allViews(dialog.window!!.decorView).filterIsInstance<EditText>().first()
        pin.setText("1234")
        press(DialogInterface.BUTTON_POSITIVE, dialog)
        // A wrong PIN clears the field, shows a toast and starts nothing, and the same dialog
        // takes the second try.
        assertEquals("", pin.text.toString())
        assertEquals("Wrong PIN.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
        pin.setText(PinGate.PIN)
        press(DialogInterface.BUTTON_POSITIVE, dialog)
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Four minutes of idle time is not enough for the gate to close settings, but six minutes
        // is, so it lapses somewhere in between.
        looper.idleFor(Duration.ofMinutes(4))
        assertFalse(settings.isFinishing)
        looper.idleFor(Duration.ofMinutes(2))
        assertTrue(settings.isFinishing)
    }
}
