/*
 * Checks SettingsActivity through its views. Switches and the repeat spinner save straight to the
 * store and send a start to the polling service. The stop button confirms, then stops the app.
 * Pairing rejects codes that are not six digits. The test-prints entry shows the slips a screen
 * printer has made. Changes the activity posts to the main looper land only after looper.idle(),
 * so store assertions follow an idle.
 */
package nz.melredex.onlineorder

import android.content.DialogInterface
import android.os.Looper
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import nz.melredex.onlineorder.core.Station

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val store get() = OnlineOrderApp.instance.store
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun soundAwakeAndStopSettingsApplyAtOnce() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.findViewById<SwitchMaterial>(R.id.soundSwitch).isChecked = false
        activity.findViewById<SwitchMaterial>(R.id.soundLoud).isChecked = true
        // Choosing position 10 of the repeat spinner is expected to save soundRepeat as 0.
        activity.findViewById<Spinner>(R.id.soundRepeat).setSelection(10)
        activity.findViewById<SwitchMaterial>(R.id.awakeSwitch).isChecked = true
        looper.idle()
        val s = store.settings()
        assertEquals(listOf(false, true, 0, true), listOf(s.sound, s.soundLoud, s.soundRepeat, s.keepAwakeCharging))
        // Applying the changes also sends a start to the service with the POLL action.
        assertEquals("nz.melredex.onlineorder.POLL", shadowOf(activity).nextStartedService.action)

        activity.findViewById<TextView>(R.id.stopButton).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        // Stopping waits for the confirmation dialog. After its positive button, the store is
        // marked stopped and the screen closes.
        assertTrue(store.stopped && activity.isFinishing)
        assertTrue(UiBus.status.text.startsWith("Stopped"))
    }

    @Test
    fun pairingWantsSixDigits() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Five digits with a dash are refused. A dialog explains the six-digit rule, and the
        // connect button stays enabled for another try.
        activity.findViewById<TextInputEditText>(R.id.pairCode).setText("12-345")
        activity.findViewById<TextView>(R.id.pairConnect).performClick()
        val message = allViews(latestDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(message.toString(), "Type the 6-digit code shown on the website after Register computer." in message)
        assertTrue(activity.findViewById<TextView>(R.id.pairConnect).isEnabled)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs
    fun showTestPrintsShowsTheScreenPrintersSlips() {
        FakeShop().use { shop ->
            store.edit {
                it.shopUrl = shop.url
                it.stations = mutableListOf(Station(name = "Screen", connection = Station.SCREEN))
            }
            // Prints one job to a Screen station first, so there is a test print for the entry
            // below to show.
            assertTrue(store.processor().handle(store.client(), order("job-3"))!!.ok)
        }
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        allViews(activity.window.decorView).filterIsInstance<TextView>()
            .single { it.text == "Show test prints (Screen printer)" }.performClick()
        looper.idle()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        val slip = allViews(dialog.window!!.decorView).filterIsInstance<ImageView>().single { it.drawable != null }
        // The slip in the dialog is the only ImageView with a drawable, and it is expected to be
        // 576 pixels wide.
        assertEquals(576, slip.drawable.intrinsicWidth)
    }
}
