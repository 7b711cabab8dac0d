/*
 * Tests the core classes without Android. Settings and recent jobs are saved to JSON files in a
 * temp directory. The done ledger and licence store run on an injected clock. BridgeClient is fed
 * by a fake HttpTransport that records each request, and slips are turned into ESC/POS bytes.
 * Files are reread through new instances, so the checks cover what reached disk.
 */
package nz.melredex.onlineorder.core

import java.io.File
import java.nio.file.Files
import java.util.Date
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class CoreTest {
    private val dir: File = Files.createTempDirectory("core").toFile()
    private val day = 86_400_000L

    @Test
    fun settingsSurviveTheirJsonFileWithEscapesAndNesting() {
        val file = File(dir, "settings.json")
        val s = AppSettings(shopUrl = "https://shop.example/a b", soundRepeat = 3, keepAwakeCharging = true)
        s.stations.add(Station(name = "Kitchen \"hot\"\n€", host = "10.0.0.9", port = 9100, categories = mutableListOf("Noodles", "ข้าว")))
        // " pizza " matches "Pizza" once trimmed and compared without case, so only Pizza and
        // Drinks are known.
        s.addCategories(listOf("Pizza", " pizza ", "Drinks"))
        AtomicFiles.write(file, s.toJson())
        val back = AppSettings.load(file)
        assertEquals(s.toJson(), back.toJson())
        assertEquals("Kitchen \"hot\"\n€", back.stations[0].name)
        assertEquals(listOf("Pizza", "Drinks"), back.knownCategories)
        // A repeat of 25 is expected to come back as 10. JSON cut off midway falls back to the
        // default of 1 instead of throwing.
        assertEquals(10, AppSettings.fromJson("""{"sound_repeat": 25, "sound": false}""").soundRepeat)
        assertEquals(1, AppSettings.fromJson("""{"shop_url": "x", """).soundRepeat)
    }

    @Test
    fun recentJobsKeepTheNewestLinesWithTheirPayloadAcrossInstances() {
        val file = File(dir, "recent.json")
        // With max 2, the third add pushes out the oldest. all() lists newest first: #3, then #2.
        val jobs = RecentJobs(file, max = 2)
        val payload = mapOf("table" to "5", "lines" to listOf(mapOf("name" to "Pad Thai")))
        jobs.add(JobLine("12:00", "#1", "Kitchen", true, "Printed"))
        jobs.add(JobLine("12:01", "#2", "Kitchen", false, "Offline", "j2", "print", "auto", payload, 5L))
        jobs.add(JobLine("12:02", "#3", "Receipt", true, "Printed"))
        val back = RecentJobs(file).all()
        assertEquals(listOf("#3", "#2"), back.map { it.order })
        assertEquals(JobLine("12:01", "#2", "Kitchen", false, "Offline", "j2", "print", "auto", payload, 5L).toMap().toString(), back[1].toMap().toString())
    }

    @Test
    fun ledgerDropsTheOldestByTimeAndRemembersAcrossInstances() {
        val file = File(dir, "done.json")
        var clock = 1_700_000_000_000L
        // Trace: b at t, a at t+1 s, b again at t+2 s, c at t+3 s. With max 2, a is dropped as the
        // oldest by time, and b keeps its later "error" status.
        val ledger = DoneLedger(file, max = 2, now = { Date(clock) })
        ledger.remember("b", "printed", "ok")
        clock += 1000
        ledger.remember("a", "printed", "ok")
        clock += 1000
        ledger.remember("b", "error", "again")
        clock += 1000
        ledger.remember("c", "printed", "ok")
        val back = DoneLedger(file)
        assertEquals(2, back.size())
        assertEquals(null, back["a"])
        assertEquals("error", back["b"]!!.status)
    }

    @Test
    fun licenceRunsGraceThenCountdownThenStopsAndRefusesForgedStatements() {
        val file = File(dir, "licence.json")
        var clock = 1_700_000_000_000L
        val licence = LicenceStore(file) { Date(clock) }
        assertEquals(true to "", licence.state())
        // A statement whose signature does not verify is refused, as is no statement at all.
        assertFalse(licence.accept(mapOf("statement" to "eyJwcm9kdWN0IjoiZGVza3RvcCJ9", "signature" to "AAAA")))
        assertFalse(licence.accept(null))
        clock += 31 * day
        val (printing, message) = licence.state()
        assertTrue(printing && message.contains("30 days") && message.contains("24 h"))
        clock -= 5 * day // a clock set back still measures from the latest time seen
        assertTrue(LicenceStore(file) { Date(clock) }.state().second.contains("24 h"))
        // The clock is now 32 days past the start (31, back 5, forward 6), beyond the latest time
        // seen, and printing stops.
        clock += 6 * day
        assertEquals(false, LicenceStore(file) { Date(clock) }.state().first)
    }

    private fun client(code: Int, reply: String, sent: MutableList<String> = mutableListOf()) =
        BridgeClient("https://shop.example/s", "key1", "1.0.32", object : HttpTransport {
            override fun post(url: String, headers: Map<String, String>, body: ByteArray, readTimeoutMs: Int): HttpTransport.Response {
                // Records the URL, the wait header, the read timeout and the body of each request,
                // so the test can check exactly what was sent.
                sent += "$url ${headers[BridgeClient.WAIT_HEADER]} $readTimeoutMs ${String(body)}"
                return HttpTransport.Response(code, reply)
            }
        })

    @Test
    fun bridgeClientLongPollsAndMapsTheWebsiteReplies() {
        val sent = mutableListOf<String>()
        val job = client(200, """{"job":{"id":"j1","kind":"print"}}""", sent).next(listOf("Kitchen", " "), 60)
        assertEquals("j1", job["id"])
        // Asking to wait 60 s goes out with a wait header of 25 and a 40000 ms read timeout, and
        // the blank name is left out of names.
        assertTrue(sent[0], sent[0].startsWith("https://shop.example/s/bridge/api/next 25 40000 ") && sent[0].contains("\"names\":[\"Kitchen\"]"))
        assertEquals(emptyMap<String, Any?>(), client(200, "").next(emptyList(), 0))
        fun failure(code: Int, body: String): Exception = try {
            // fail() throws AssertionError, which is not an Exception and so escapes the catch.
            // The throw after it only gives the try block a Nothing type.
            client(code, body).licence(); fail(); throw AssertionError()
        } catch (e: Exception) { e }
        assertTrue(failure(401, "") is NotPairedException)
        val inUse = failure(409, """{"error":"device_in_use","message":"Used on the till"}""")
        assertTrue(inUse is DeviceInUseException && inUse.message == "Used on the till")
        // A 409 with any other error code, or a body that is not JSON, gives a plain "Website
        // answered" message. A message field in the body is appended after a colon.
        assertEquals("Website answered 409", failure(409, """{"error":"other"}""").message)
        assertEquals("Website answered 500: Down", failure(500, """{"message":"Down"}""").message)
        assertEquals("Website answered 502", failure(502, "<html>").message)
    }

    @Test
    fun slipsBecomeEscPosTextOrRasterBytes() {
        val order = mapOf("booking_number" to "A17", "table" to "5", "lines" to listOf(mapOf("name" to "Pad Thai", "quantity" to 2)))
        val text = TextSlip.bytes(Slips().kitchen(order), 80)
        val s = String(text, Charsets.ISO_8859_1)
        // The text slip opens with ESC @ and ends with the four bytes of a GS V cut. The dashed
        // rule is as wide as PrintWidth.columns gives for 80.
        assertArrayEquals(byteArrayOf(0x1B, 0x40), text.copyOfRange(0, 2))
        assertTrue(s, s.contains("Pad Thai") && s.contains("-".repeat(PrintWidth.columns(80))))
        assertArrayEquals(byteArrayOf(0x1D, 0x56, 0x42, 0x00), text.copyOfRange(text.size - 4, text.size))
        val image = ImageSlip.bytes(MonoImage(16, 2) { x, _ -> x < 8 })
        val raster = String(image, Charsets.ISO_8859_1)
        // GS v 0 with mode 0, then width in bytes and height in rows, each as a low and high byte:
        // 16 pixels make 2 bytes, over 2 rows. Each row has its first 8 pixels set, giving 0xFF
        // then 0x00.
        assertTrue(raster.contains("\u001Dv0\u0000\u0002\u0000\u0002\u0000\u00FF\u0000\u00FF\u0000"))
    }
}
