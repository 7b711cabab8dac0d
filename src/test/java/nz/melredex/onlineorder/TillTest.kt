package nz.melredex.onlineorder

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicReference
import nz.melredex.onlineorder.core.Station
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TillTest {
    private val store get() = OnlineOrderApp.instance.store

    private fun till(): Pair<PosActivity, PosActivity.TillBridge> {
        val activity = Robolectric.buildActivity(PosActivity::class.java).setup().get()
        val web = (activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout).getChildAt(0) as WebView
        return activity to shadowOf(web).getJavascriptInterface("") as PosActivity.TillBridge
    }

    @Test
    fun unpairedTillAsksForPairingAndRefusesPaymentsAndTheDrawer() {
        val (activity, bridge) = till()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val root = activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout
        val texts = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<TextView>()
        assertTrue(texts.any { it.isShown && it.text.startsWith("Pair this tablet") })
        assertEquals("1", bridge.training())
        assertEquals("error:" + PosActivity.OTHER_SHOP, bridge.openDrawer())
        bridge.smartpay("1250", "r-1")
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(root.getChildAt(0) as WebView).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.__gbSmartpay && window.__gbSmartpay(") && js.contains("Nothing was charged"))
    }

    @Test
    fun printKitchenSendsTheOrderToTheKitchenPrinter() {
        ServerSocket(0).use { printer ->
            val received = AtomicReference<ByteArray>()
            val reader = Thread { printer.accept().use { received.set(it.getInputStream().readBytes()) } }.apply { start() }
            store.edit { it.stations = mutableListOf(Station(name = "Kitchen", host = "127.0.0.1", port = printer.localPort, textAsImage = false)) }
            val (_, bridge) = till()
            val order = """{"booking_number":"A9","table":"3","lines":[{"name":"Green curry","quantity":2}]}"""
            assertEquals("Kitchen (127.0.0.1:${printer.localPort})", bridge.printKitchen(order))
            reader.join(5_000)
            assertTrue(String(received.get(), Charsets.ISO_8859_1).contains("Green curry"))
        }
    }
}
