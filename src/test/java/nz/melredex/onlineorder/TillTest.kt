/*
 * Exercises PosActivity, the till. till() builds the activity and takes the JavaScript bridge
 * object registered on its WebView. Tests can then call bridge methods as the page would, and read
 * the JavaScript the till evaluates in answer. The cases cover an unpaired till, a load error
 * followed by the page finishing, and an order sent to a LoopbackPrinter through the bridge.
 */
package nz.melredex.onlineorder

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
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

    /** The till's own layout: the WebView, the gear and the offline panel. */
    private fun root(activity: PosActivity) = activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout

    /**
     * The WebView is the layout's first child, and the bridge is looked up under the interface
     * name "" as registered on it.
     */
    private fun till(): Pair<PosActivity, PosActivity.TillBridge> {
        val activity = Robolectric.buildActivity(PosActivity::class.java).setup().get()
        val web = root(activity).getChildAt(0) as WebView
        return activity to shadowOf(web).getJavascriptInterface("") as PosActivity.TillBridge
    }

    @Test
    fun unpairedTillAsksForPairingAndRefusesPaymentsAndTheDrawer() {
        val (activity, bridge) = till()
        // An unpaired till opens SettingsActivity for pairing as soon as it starts.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val root = root(activity)
        val texts = allViews(root).filterIsInstance<TextView>()
        assertTrue(texts.any { it.isShown && it.text.startsWith("Pair this tablet") })
        // While unpaired, training() answers "1" and the drawer is refused with the OTHER_SHOP
        // error.
        assertEquals("1", bridge.training())
        assertEquals("error:" + PosActivity.OTHER_SHOP, bridge.openDrawer())
        bridge.smartpay("1250", "r-1")
        // smartpay answers through JavaScript posted to the main looper, so it is evaluated only
        // after this idle. The callback tells the page nothing was charged.
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(root.getChildAt(0) as WebView).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.__gbSmartpay && window.__gbSmartpay(") && js.contains("Nothing was charged"))
    }

    @Test
    fun offlinePanelStaysUpWhenTheFailedPageFinishes() {
        val (activity, _) = till()
        val root = root(activity)
        val web = root.getChildAt(0) as WebView
        val url = "https://shop.example/pos/staff"
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val client = shadowOf(web).webViewClient
        // The error comes before onPageFinished for the same URL, the order in which a failed
        // main-frame load is reported. The panel must still be shown after both.
        client.onReceivedError(web, request, error)
        client.onPageFinished(web, url)
        val texts = allViews(root).filterIsInstance<TextView>()
        assertTrue(texts.any { it.isShown && it.text.startsWith("No connection to the website") })
    }

    @Test
    fun printKitchenSendsTheOrderToTheKitchenPrinter() {
        LoopbackPrinter().use { printer ->
            store.edit { it.stations = mutableListOf(printer.station) }
            val (_, bridge) = till()
            val order = """{"booking_number":"A9","table":"3","lines":[{"name":"Green curry","quantity":2}]}"""
            // printKitchen answers with the label of the station that printed: its name, then
            // host:port.
            assertEquals("Kitchen (127.0.0.1:${printer.station.port})", bridge.printKitchen(order))
            assertTrue(printer.text().contains("Green curry"))
        }
    }
}
