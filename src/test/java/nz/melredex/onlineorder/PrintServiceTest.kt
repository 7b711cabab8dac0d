/*
 * Runs the print service end to end against a FakeShop and a LoopbackPrinter. The store is edited
 * first, then a job is queued on the shop and the service is started, and the test runs the main
 * looper until the shop has a result and the printer has received bytes. A second case points a
 * station at a port with no listener and calls the store's processor directly to check what is
 * reported back for retry.
 */
package nz.melredex.onlineorder

import java.net.ServerSocket
import nz.melredex.onlineorder.core.Station
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrintServiceTest {
    private val store get() = OnlineOrderApp.instance.store

    @Test
    fun servicePollsTheShopPrintsOnTcpAndReportsTheResult() {
        FakeShop().use { shop ->
            LoopbackPrinter().use { printer ->
                store.edit {
                    it.shopUrl = shop.url
                    it.stations = mutableListOf(printer.station)
                }
                shop.jobs.add(order("job-1"))
                val service = Robolectric.buildService(PrintService::class.java).create().startCommand(0, 1)
                try {
                    // Both conditions are waited on because the shop's result and the printer's
                    // bytes may arrive in either order, and the asserts below read both.
                    assertTrue(waitUntil(20_000) { shop.results.isNotEmpty() && printer.printed })
                } finally {
                    // Destroying in finally stops the service even when the wait times out, so it
                    // is not left running after the shop and printer are closed by use.
                    service.destroy()
                }
                assertEquals("spooled", shop.results[0]["status"])
                assertEquals("job-1", shop.results[0]["id"])
                assertTrue(printer.text().contains("Pad Thai"))
                assertTrue(UiBus.status.connected)
                assertEquals("job-1", store.recent.all().first().id)
            }
        }
    }

    @Test
    fun unreachablePrinterSendsTheJobBackForRetry() {
        FakeShop().use { shop ->
            val closed = ServerSocket(0).run { localPort.also { close() } }
            store.edit {
                it.shopUrl = shop.url
                it.stations = mutableListOf(Station(name = "Kitchen", host = "127.0.0.1", port = closed, textAsImage = false))
            }
            val line = store.processor().handle(store.client(), order("job-2"))!!
            assertEquals(shop.results.toString(), "retry", shop.results.single()["status"])
            assertTrue(shop.results.single()["message"].toString().contains("Kitchen (127.0.0.1:$closed)"))
            assertTrue(!line.ok && line.message.contains("30 s"))
            // Not remembered as done: the same job arriving again is printed afresh.
            assertEquals(null, store.ledger.get("job-2"))
        }
    }
}
