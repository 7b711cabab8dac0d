/*
 * Exercises PrinterActivity, opened with an "index" extra. With -1, as printer() passes by
 * default, the form starts empty and saving adds a station. With an existing index, that station
 * opens for editing or removal. Results are read back from store.settings(). The second case loads
 * food categories from a ShopStub that first has a job with two categorised lines posted to it.
 */
package nz.melredex.onlineorder

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import nz.melredex.onlineorder.core.Json
import nz.melredex.onlineorder.core.UrlConnectionTransport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    private val store get() = OnlineOrderApp.instance.store

    private fun printer(index: Int = -1) =
        Robolectric.buildActivity(PrinterActivity::class.java, Intent().putExtra("index", index)).setup().get()

    @Test
    fun printersAreAddedCheckedListedAndRemoved() {
        val add = printer()
        add.findViewById<TextInputEditText>(R.id.name).setText("Bar")
        // Saving without a host shows a toast and keeps the activity open. Only once a host is
        // entered does saving store the station and finish.
        add.findViewById<TextView>(R.id.save).performClick()
        assertEquals("Enter the printer's IP address.", ShadowToast.getTextOfLatestToast())
        add.findViewById<TextInputEditText>(R.id.host).setText("192.168.1.50")
        add.findViewById<TextView>(R.id.save).performClick()
        assertTrue(add.isFinishing)
        assertEquals("192.168.1.50", store.settings().stations.single().host)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("Bar", settings.findViewById<TextView>(R.id.printerName).text.toString())

        val edit = printer(0)
        edit.findViewById<TextView>(R.id.remove).performClick()
        // Removal asks for confirmation, and the station goes only after the dialog's positive
        // button.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, store.settings().stations.size)
    }

    @Test
    fun kitchenPrinterTakesOnlyCategoriesLoadedFromTheWebsite() {
        ShopStub().use { stub ->
            val job = mapOf("kind" to "print", "payload" to mapOf("lines" to listOf(
                mapOf("name" to "Pad Thai", "category_name" to "Noodles"), mapOf("name" to "Tea", "category_name" to "Drinks"))))
            // Queues a print job on the stub whose lines carry the categories Noodles and Drinks,
            // so loading categories from the website has something to find.
            UrlConnectionTransport().post("${stub.origin}/stub/jobs", mapOf("Content-Type" to "application/json"), Json.write(job).toByteArray(), 5_000)
            store.edit { it.shopUrl = stub.origin + "/shop" }
            PinGate.unlock()
            val activity = printer()
            activity.findViewById<TextInputEditText>(R.id.host).setText("192.168.1.51")
            activity.findViewById<TextView>(R.id.chooseFood).performClick()
            // Picks the second choice in the food dialog, which after saving leaves the station's
            // food mode as "only".
            latestDialog().listView.performItemClick(null, 1, 1)
            press(DialogInterface.BUTTON_NEUTRAL)
            // Loading runs in the background, so the main looper is run until the list shows both
            // categories. They are stored in the order of the job's lines.
            waitUntil { latestDialog().listView?.count == 2 }
            assertEquals(listOf("Noodles", "Drinks"), store.settings().knownCategories)
            // Position 1 is now Drinks, so Drinks alone is kept for this station.
            latestDialog().listView.performItemClick(null, 1, 1)
            press(DialogInterface.BUTTON_POSITIVE)
            activity.findViewById<TextView>(R.id.save).performClick()
            val station = store.settings().stations.single()
            assertEquals("only" to listOf("Drinks"), station.food to station.categories)
        }
    }
}
