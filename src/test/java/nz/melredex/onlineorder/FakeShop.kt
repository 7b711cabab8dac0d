package nz.melredex.onlineorder

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import nz.melredex.onlineorder.core.Json

/** A new order for table 5, as the shop queues it: one Pad Thai (Noodles). */
fun order(id: String) = mapOf(
    "id" to id, "kind" to "print", "purpose" to "auto",
    "payload" to mapOf(
        "booking_number" to "A17", "table" to "5",
        "lines" to listOf(mapOf("name" to "Pad Thai", "quantity" to 1, "category_name" to "Noodles")),
    ),
)

/** A loopback shop for tests: hands out queued jobs on /next and keeps what /jobs/{id}/result got. */
class FakeShop(private val retryIn: Int = 30) : AutoCloseable {
    val jobs = ConcurrentLinkedQueue<Map<String, Any?>>()
    val results = CopyOnWriteArrayList<Map<String, Any?>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/shop"

    init {
        server.createContext("/shop/bridge/api/") { ex ->
            val path = ex.requestURI.path.removePrefix("/shop/bridge/api")
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val (code, reply) = when {
                path == "/next" -> 200 to mapOf("job" to jobs.poll())
                path.endsWith("/result") -> {
                    val r = Json.parseObject(body) + ("id" to path.split("/")[2])
                    results.add(r)
                    200 to if (r["status"] == "retry") mapOf("status" to "retry", "retry_in" to retryIn) else mapOf("status" to r["status"])
                }
                else -> 403 to mapOf("message" to "refused")
            }
            val bytes = Json.write(reply).toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

/** A TCP printer on loopback that keeps the bytes of the first slip sent to it. */
class LoopbackPrinter : AutoCloseable {
    private val socket = java.net.ServerSocket(0)
    private val got = java.util.concurrent.atomic.AtomicReference<ByteArray>()
    private val reader = Thread { socket.accept().use { got.set(it.getInputStream().readBytes()) } }.apply { start() }
    val station = nz.melredex.onlineorder.core.Station(name = "Kitchen", host = "127.0.0.1", port = socket.localPort, textAsImage = false)
    val printed: Boolean get() = got.get() != null

    /** The slip as text, once it came (waits up to 10 s). */
    fun text(): String {
        reader.join(10_000)
        return String(got.get(), Charsets.ISO_8859_1)
    }

    override fun close() = socket.close()
}
